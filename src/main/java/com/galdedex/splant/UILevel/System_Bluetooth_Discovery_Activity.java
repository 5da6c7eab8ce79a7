/*
 * Scans for nearby Bluetooth devices and returns the one the user picks to the activity that
 * started it. If the adapter is off, the screen closes at once. Otherwise it binds the device list
 * to a list view and registers receivers for found devices and for the end of discovery. It then
 * hands a discovery worker to a progress-dialog helper. The worker polls _discoveryFinished every
 * 100 ms until the discovery-end receiver, the dialog's dismiss listener or onDestroy raises it. A
 * tapped row is returned as a BluetoothDevice extra in a RESULT_OK intent.
 */
package com.galdedex.splant.UILevel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galdedex.splant.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @类 名:System_Bluetooth_Discovery_Activity.java
 * @类描述:蓝牙设备发现Activity
 * @包 名:com.galdedex.splant.UILevel
 */

public class System_Bluetooth_Discovery_Activity extends Activity implements View.OnClickListener
{
    /**
     * Created with the activity on the main thread, so it posts to the main looper; it is handed
     * to the dialog helper.
     */
    private Handler _handler = new Handler();
    private BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
    /**
     * Backs the list adapter. The found receiver appends to it, and the item listener reads it by
     * row position, so list indices and adapter rows must stay the same.
     */
    private List<BluetoothDevice> _devices = new ArrayList<BluetoothDevice>();
    /**
     * Set from the dismiss listener, the discovery-finished receiver or onDestroy and read by the
     * worker's polling loop; volatile makes each write visible to that loop.
     */
    private volatile boolean _discoveryFinished;
    /**
     * True from registering the two receivers until the discovery-finished receiver drops them.
     */
    private boolean _receiversRegistered;
    private ListView lv_bluetoothDeviceList;
    private System_Bluetooth_DeviceList_Adapter deviceList_adapter;
    private ImageView img_goBack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_bluetooth_discovery);

        lv_bluetoothDeviceList = (ListView) findViewById(R.id.lv_bluetoothDeviceList);
        img_goBack = (ImageView) findViewById(R.id.img_goBack);

        // With the adapter off, no receivers are registered and _receiversRegistered stays false,
        // so onDestroy unregisters nothing.
        if (!_bluetooth.isEnabled())
        {
            finish();
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        }
        else
        {
            // ListView Bind Adapter
            deviceList_adapter = new System_Bluetooth_DeviceList_Adapter(this, _devices);
            lv_bluetoothDeviceList.setAdapter(deviceList_adapter);

            lv_bluetoothDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id)
                {
                    // The position indexes _devices directly, which holds only because the adapter
                    // was built over this same list.
                    BluetoothDevice device = _devices.get(position);
                    Intent intent = new Intent(System_Bluetooth_Discovery_Activity.this,
                            System_Bluetooth_Main_Activity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                    intent.putExtras(bundle);
                    // The device travels under BluetoothDevice.EXTRA_DEVICE, the key
                    // System_Bluetooth_Main_Activity reads in onActivityResult.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.slide_right_in,
                            R.anim.slide_left_out);
                }
            });

            IntentFilter filter = new IntentFilter(
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(_discoveryReceiver, filter);

            filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(_foundReceiver, filter);
            // Set only after both register calls, matching the pair that onDestroy and the
            // discovery-end receiver unregister together.
            _receiversRegistered = true;

            System_Bluetooth_SamplesUtils.indeterminate(this, _handler,
                    "Scanning...", _discoveryWorkder, new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // Keeps cancelling until the adapter stops reporting discovery, then
                            // raises the flag that ends the worker loop.
                            while (_bluetooth.isDiscovering())
                            {
                                _bluetooth.cancelDiscovery();
                            }
                            _discoveryFinished = true;
                        }
                    }, true);
            img_goBack.setOnClickListener(this);
        }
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

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Left before discovery finished: drop the receivers and release the worker loop.
        if (_receiversRegistered)
        {
            unregisterReceiver(_foundReceiver);
            unregisterReceiver(_discoveryReceiver);
            _discoveryFinished = true;
        }
    }

    private Runnable _discoveryWorkder = new Runnable()
    {
        public void run()
        {
            // Discovery proceeds asynchronously after this call. The loop below only waits on the
            // flag, so the runnable returns within about 100 ms of any of the three setters
            // raising it.
            _bluetooth.startDiscovery();
            for (;;)
            {
                if (_discoveryFinished)
                {
                    break;
                }
                try
                {
                    // An interrupt is swallowed and the loop simply checks the flag again.
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    };

    private BroadcastReceiver _discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Unregisters both receivers and clears _receiversRegistered, so onDestroy does not
            // unregister them a second time; Android throws IllegalArgumentException for an
            // unregistered receiver.
            unregisterReceiver(_foundReceiver);
            unregisterReceiver(this);
            _receiversRegistered = false;
            _discoveryFinished = true;
        }
    };

    private BroadcastReceiver _foundReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A device reported again during the same scan is listed once.
            if (!_devices.contains(device))
            {
                _devices.add(device);
            }
            // The list is refreshed on every found broadcast, including ones for a device already
            // listed.
            deviceList_adapter.notifyDataSetChanged();
        }
    };

}
