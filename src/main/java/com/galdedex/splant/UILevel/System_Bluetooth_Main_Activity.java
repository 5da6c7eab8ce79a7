/*
 * Lets the user switch Bluetooth on or off, lists bonded devices and connects to one of them. A
 * discovery screen can add an unbonded device to the top of the list. onCreate fetches the shared
 * client manager with bluetoothComm as its callback and wires the switch, search button and list
 * only if that manager exists. A list tap shows a loading dialog and asks the manager to connect.
 * The manager's state codes come back through bluetoothComm, which turns connect success or
 * failure into app broadcasts. connectDeviceBroadcastReceiver is registered for four actions from
 * onCreate to onDestroy; it closes the dialog, shows a toast and finishes on version success.
 */
package com.galdedex.splant.UILevel;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galdedex.splant.CommunicationLevel.Bluetooth.BluetoothClientManager;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog.LoadingDialog;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Switchs.SlideSwitch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @类 名:System_Bluetooth_Main_Activity.java
 * @类描述:系统 蓝牙Activity
 * @包 名:com.galdedex.splant.UILevel
 */

public class System_Bluetooth_Main_Activity extends Activity implements View.OnClickListener
{
    /**
     * Matched in onActivityResult to recognise the result from the discovery screen.
     */
    private static final int REQUEST_DISCOVERY = 1;
    /**
     * Public action names. Within this class, bluetoothComm sends only the two connect actions,
     * while the receiver listens for all four.
     */
    public static final String BLUETOOTH_CONNECTDEVICE_SUCCESS = "bluetooth.connectdevice.success";
    public static final String BLUETOOTH_CONNECTDEVICE_FAILURE = "bluetooth.connectdevice.failure";
    public static final String CONNECTDEVICE_GETVERSION_SUCCESS = "connectdevice.getversion.success";
    public static final String CONNECTDEVICE_GETVERSION_FAILURE = "connectdevice.getversion.failure";
    private BluetoothClientManager bluetoothClientManager;
    private SlideSwitch bluetoothSwitch;
    private Button search_button;
    private ListView comm_listview_devicelist;
    private List<BluetoothDevice> bluetoothDeviceList = new ArrayList<BluetoothDevice>();
    private System_Bluetooth_DeviceList_Adapter systemBluetooth_Adapter_BondeDeviceList;
    /**
     * Static, so one dialog reference is shared by every instance of this activity. Each list tap
     * replaces it, and the receiver cancels whichever dialog is current.
     */
    private static LoadingDialog loadingDialog;
    private ImageView img_goBack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_bluetooth_main_activity);
        bluetoothSwitch = (SlideSwitch) findViewById(R.id.bluetoothSwitch);
        search_button = (Button) findViewById(R.id.search_button);
        comm_listview_devicelist = (ListView) findViewById(R.id.comm_listview_devicelist);
        img_goBack = (ImageView) findViewById(R.id.img_goBack);
        // The callback passed here is the only path by which connect results reach this screen.
        bluetoothClientManager = BluetoothClientManager.getInstance(bluetoothComm);
        // When the manager is null, only the back button and the broadcast receiver are set up;
        // the switch, search button and list get no listeners.
        if (bluetoothClientManager != null)
        {
            if (bluetoothClientManager.isEnabled())
            {
                // This runs before the switch listener is attached, so restoring the state cannot
                // trigger openBluetooth or closeBluetooth.
                bluetoothSwitch.setStatus(true);
            }
            // Filled before the adapter is built over the same list object, so a later clear,
            // refill and notify keeps the view in step.
            getBondedBluetoothDevices();
            systemBluetooth_Adapter_BondeDeviceList = new System_Bluetooth_DeviceList_Adapter(
                    this, bluetoothDeviceList);
            comm_listview_devicelist
                    .setAdapter(systemBluetooth_Adapter_BondeDeviceList);

            bluetoothSwitch.setOnSwitchChangedListener(bluetoothSwitch_Chick);
            search_button.setOnClickListener(search_button_Chick);
            comm_listview_devicelist
                    .setOnItemClickListener(comm_listview_devicelist_itemchick);
        }
        img_goBack.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLUETOOTH_CONNECTDEVICE_SUCCESS);
        intentFilter.addAction(BLUETOOTH_CONNECTDEVICE_FAILURE);
        intentFilter.addAction(CONNECTDEVICE_GETVERSION_SUCCESS);
        intentFilter.addAction(CONNECTDEVICE_GETVERSION_FAILURE);
        // Registered whether or not the manager exists, matching the unconditional unregister in
        // onDestroy.
        registerReceiver(connectDeviceBroadcastReceiver, intentFilter);
    }

    /**
     * @Title:getBondedBluetoothDevices
     * @Description:获取系统绑定的蓝牙设备
     * @return void 返回类型
     */
    private void getBondedBluetoothDevices()
    {
        // Cleared first so a refill reflects the current bond set without leftover or repeated
        // entries.
        bluetoothDeviceList.clear();
        Set<BluetoothDevice> bluetoothDevices = bluetoothClientManager.getBondedDevices();
        for (BluetoothDevice bluetoothDevice : bluetoothDevices)
        {
            bluetoothDeviceList.add(bluetoothDevice);
        }
    }

    /**
     * listview的单击监听
     */
    private AdapterView.OnItemClickListener comm_listview_devicelist_itemchick = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            BluetoothDevice bluetoothDevice;
            boolean startConnect = false;
            // 1 = connected: reuse the current device instead of connecting again
            if (bluetoothClientManager.getConnectState() != 1)
            {
                // When already connected, the tapped row is ignored: the dialog names the current
                // device and no new connect is started.
                bluetoothDevice = bluetoothDeviceList.get(position);
                startConnect = true;
            }
            else
            {
                bluetoothDevice = bluetoothClientManager.getDevice();
            }
            // A new dialog is created on every tap and overwrites the static reference.
            loadingDialog = LoadingDialog.createDialog(System_Bluetooth_Main_Activity.this);
            loadingDialog.setMessage(getString(R.string.system_bluetooth_connect_title)
                    + " " + bluetoothDevice.getName() + " ……");
            if (!loadingDialog.isShowing())
            {
                loadingDialog.show();
            }
            if (startConnect)
            {
                bluetoothClientManager.connect(bluetoothDevice);
            }
        }
    };

    /**
     * bluetoothSwitch的状态改变监听
     */
    private SlideSwitch.OnSwitchChangedListener bluetoothSwitch_Chick = new SlideSwitch.OnSwitchChangedListener()
    {
        @Override
        public void onSwitchChanged(SlideSwitch slideSwitch, int status)
        {
            // Status 1 turns Bluetooth on and 0 turns it off; any other value does nothing.
            if (status == 1)
            {
                bluetoothClientManager.openBluetooth();
            }
            else if (status == 0)
            {
                bluetoothClientManager.closeBluetooth();
            }
        }
    };

    private View.OnClickListener search_button_Chick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(System_Bluetooth_Main_Activity.this,
                    System_Bluetooth_Discovery_Activity.class);
            // The picked device comes back in onActivityResult under REQUEST_DISCOVERY.
            startActivityForResult(intent, REQUEST_DISCOVERY);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_DISCOVERY)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // If Bluetooth is off by now, only a toast is shown and the picked device is
                // dropped.
                if (!bluetoothClientManager.isEnabled())
                {
                    Toast.makeText(this, getString(R.string.system_bluetooth_open_txt), Toast.LENGTH_SHORT)
                            .show();
                }
                else
                {
                    // Bonds are re-read, then any entry equal to the picked device is removed so
                    // it appears once, at index 0. For bonded [A, B], picking B gives [B, A] and
                    // picking C gives [C, A, B]. Removing through the iterator avoids
                    // ConcurrentModificationException.
                    getBondedBluetoothDevices();
                    BluetoothDevice device = data
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Iterator<BluetoothDevice> iterator = bluetoothDeviceList.iterator();
                    while (iterator.hasNext())
                    {
                        BluetoothDevice bluetoothDevice = iterator.next();
                        if (bluetoothDevice.equals(device))
                        {
                            iterator.remove();
                        }
                    }
                    bluetoothDeviceList.add(0, device);
                    systemBluetooth_Adapter_BondeDeviceList.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the manager's connect outcome into the broadcast connectDeviceBroadcastReceiver
     * listens for.
     */
    private BluetoothClientManager.IBluetoothComm bluetoothComm = new BluetoothClientManager.IBluetoothComm()
    {
        @Override
        public void receiveBytes(byte[] receiveDatas)
        {
        }

        @Override
        public void returnCommState(int stateCode)
        {
            // State codes other than connected and connect failure are ignored.
            if (stateCode == BluetoothClientManager.STATE_CONNECTED)
            {
                sendBroadcast(new Intent(BLUETOOTH_CONNECTDEVICE_SUCCESS));
            }
            else if (stateCode == BluetoothClientManager.STATE_CONNECTFAILURE)
            {
                sendBroadcast(new Intent(BLUETOOTH_CONNECTDEVICE_FAILURE));
            }
        }
    };

    /**
     * @类描述：连接蓝牙设备 广播监听
     */
    private BroadcastReceiver connectDeviceBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context,
                Intent intent)
        {
            // Link success only shows a toast; the loading dialog stays up until a version action
            // arrives.
            if (intent.getAction().equals(BLUETOOTH_CONNECTDEVICE_SUCCESS))
            {
                showInfoPrompt(getString(R.string.system_bluetooth_connect_success_txt));
            }
            else if (intent.getAction().equals(BLUETOOTH_CONNECTDEVICE_FAILURE))
            {
                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.cancel();
                }
                showInfoPrompt(getString(R.string.system_bluetooth_connect_failure_txt));
            }
            else if (intent.getAction().equals(CONNECTDEVICE_GETVERSION_SUCCESS))
            {
                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.cancel();
                }
                showInfoPrompt(getString(R.string.system_device_connect_success_txt));
                // Only the version-success action closes this screen.
                finish();
            }
            else if (intent.getAction().equals(CONNECTDEVICE_GETVERSION_FAILURE))
            {
                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.cancel();
                }
                showInfoPrompt(getString(R.string.system_device_connect_failure_txt));
            }
        }
    };

    private void showInfoPrompt(String infoStr)
    {
        Toast.makeText(this, infoStr, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(connectDeviceBroadcastReceiver);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.img_goBack:
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            default:
                break;
        }
    }
}
