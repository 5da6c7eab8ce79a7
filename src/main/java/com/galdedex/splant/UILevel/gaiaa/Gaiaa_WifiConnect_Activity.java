/*
 * Sends a Wi-Fi name and password to a hardware module through the SmartLink sniffer library and
 * shows the MAC address of a module that answers. On the first window focus a full-screen guide
 * popup appears once. Enter calls connectWifi, which registers this activity as listener and
 * starts the linker. The callbacks onLinked, onCompleted and onTimeOut each post their work to
 * mViewHandler, which is bound to the main thread's looper. mIsConncting stops a second start
 * until completion or timeout clears it, and a connectivity receiver enables Enter only while
 * Wi-Fi is connected.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v3.SnifferSmartLinker;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog.CustomDialog;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog.LoadingDialog;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

/**
 * 硬件连接wifi
 */

public class Gaiaa_WifiConnect_Activity extends Gaiaa_Base_Activity implements OnSmartLinkListener, View.OnClickListener {
    private Button btn_goBack, btn_enter, btn_skip;
    private EditText edt_ssid, edt_psw;
    private TextView tv_deviceMac;
    private LoadingDialog loadingDialog;


    /**
     * Obtained from the library's getInstence in onCreate and reused for every attempt.
     */
    protected SnifferSmartLinker mSnifferSmartLinker;
    /**
     * Set after a successful start and cleared by onCompleted or onTimeOut; while it is true,
     * further Enter taps are ignored.
     */
    private boolean mIsConncting = false;
    /**
     * Created on the main thread, so runnables posted from the linker callbacks can update views
     * and dialogs.
     */
    protected Handler mViewHandler = new Handler();


    /**
     * onWindowFocusChanged runs each time focus returns, for example after the popup closes, so
     * this flag keeps the guide to one showing per activity instance.
     */
    private boolean isShow = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !isShow) {
            showCourse();
        }
    }

    /**
     * 连接wifi指导界面
     */
    private void showCourse() {
        View contentView = LayoutInflater.from(Gaiaa_WifiConnect_Activity.this).inflate(R.layout.gaiaa_wifi_course_activity, null);
        Button enterBtn = (Button) contentView.findViewById(R.id.btn_enter);
        // The last argument makes the popup focusable, so it takes touches and the back key until
        // its Enter button dismisses it.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAsDropDown(contentView);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        isShow = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_wificonnect_activity);
        System_Util.configLanguage(this);
        btn_goBack = (Button) findViewById(R.id.btn_goBack);
        edt_ssid = (EditText) findViewById(R.id.edt_ssid);
        edt_psw = (EditText) findViewById(R.id.edt_psw);
        btn_enter = (Button) findViewById(R.id.btn_enter);
        btn_skip = (Button) findViewById(R.id.btn_skip);
        tv_deviceMac = (TextView) findViewById(R.id.tv_deviceMac);

        btn_goBack.setOnClickListener(this);
        btn_enter.setOnClickListener(this);
        btn_skip.setOnClickListener(this);

        // Fills in the current network name once at start; the receiver refills it on every
        // connectivity change.
        edt_ssid.setText(getSSid());

        loadingDialog = LoadingDialog.createDialog(this);

        mSnifferSmartLinker = SnifferSmartLinker.getInstence();
        // This receiver enables Enter only while Wi-Fi is connected and refills the SSID field on
        // each change. onDestroy unregisters it.
        registerReceiver(mWifiChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onLinked(SmartLinkedModule smartLinkedModule) {
        mViewHandler.post(new Runnable() {
            @Override
            public void run() {
                String macAddr = smartLinkedModule.getMac();
                // An empty MAC leaves the label as it was. Otherwise a colon goes before every
                // even index after 0, so "ACCF23A1B2C3" becomes "AC:CF:23:A1:B2:C3".
                if (!macAddr.equals("")) {
                    // 每两个字符插入一个冒号，格式化为MAC地址
                    String mac = "";
                    char[] macChars = macAddr.toCharArray();
                    for (int i = 0; i < macChars.length; i++) {
                        if (i > 0 && i % 2 == 0) {
                            mac += ":";
                        }
                        mac += macChars[i];
                    }
                    tv_deviceMac.setText(mac);
                }
            }
        });
    }

    @Override
    public void onCompleted() {
        mViewHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Gaiaa_WifiConnect_Activity.this, getString(R.string.gaiaa_wificonnect_txt8), Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
                // Clearing the flag lets the user start another attempt.
                mIsConncting = false;
            }
        });
    }

    @Override
    public void onTimeOut() {
        mViewHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Gaiaa_WifiConnect_Activity.this, getString(R.string.gaiaa_wificonnect_txt9), Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
                mIsConncting = false;
            }
        });
    }

    /**
     * 连接wifi模块
     */
    private void connectWifi() {
        // A tap during a running attempt does nothing and shows no message.
        if (!mIsConncting) {
            try {
                mSnifferSmartLinker.setOnSmartLinkListener(Gaiaa_WifiConnect_Activity.this);
                // start takes the password before the network name; both are trimmed, so outer
                // spaces in either are never sent.
                mSnifferSmartLinker.start(getApplicationContext(), edt_psw.getText().toString().trim(), edt_ssid.getText().toString().trim());

                // The flag and the loading dialog are set only after start returns, so if start
                // throws, neither changes and only the error toast appears.
                mIsConncting = true;
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取当前wifi名称
     */
    private String getSSid() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                // The platform reports the name wrapped in double quotes, which are stripped here:
                // "\"Home\"" gives Home. A name without both quotes, or of two characters or
                // fewer, is returned as given.
                String ssid = wi.getSSID();
                if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                return ssid;
            }
        }

        // Returned when the Wi-Fi service or its connection info is unavailable.
        return "";
    }

    //没有连接硬件wifi的提示信息
    private void promptMsg() {
        CustomDialog.Builder builder = new CustomDialog.Builder(Gaiaa_WifiConnect_Activity.this);
        builder.setMessage(getString(R.string.gaiaa_wificonnect_txt10));
        builder.setTitle(getString(R.string.gaiaa_wificonnect_txt11));
        // The negative button carries the OK label and closes this screen, while the positive
        // button carries the Cancel label and only closes the dialog.
        builder.setNegativeButton(getString(R.string.system_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(getString(R.string.system_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    private BroadcastReceiver mWifiChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService
                    (Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Each connectivity broadcast checks the Wi-Fi network itself, so changes on other
            // networks still refresh this state.
            if (networkInfo != null && networkInfo.isConnected()) {
                edt_ssid.setText(getSSid());
                edt_psw.requestFocus();
                btn_enter.setEnabled(true);
            } else {
                edt_psw.requestFocus();
                // When Wi-Fi drops, Enter is disabled and any loading dialog is closed, since no
                // attempt can go on without Wi-Fi.
                btn_enter.setEnabled(false);
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enter:
                connectWifi();
                break;
            case R.id.btn_goBack:
                finish();
                break;
            case R.id.btn_skip:
                promptMsg();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; without it the receiver would keep a
        // reference to this finished activity.
        unregisterReceiver(mWifiChangedReceiver);
    }
}
