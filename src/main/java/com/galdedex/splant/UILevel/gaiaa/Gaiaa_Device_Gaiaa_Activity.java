/*
 * Hosts a Gaiaa_Device_Gaiaa_Fragment for the device whose id comes in the "deviceId" extra,
 * placing it in ll_content with that id and a tag built from the id and the display mode. Right
 * after adding the fragment, it asks the fragment for the device's fixed data. This happens at
 * once when Global.udpService exists; otherwise the handler makes a single request one second
 * later. A true "isOpenWifiConn" extra makes the handler open the Wi-Fi connect screen after 500
 * ms, on top of this one.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.galdedex.splant.Global;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Device_Gaiaa_Fragment;

public class Gaiaa_Device_Gaiaa_Activity extends Gaiaa_Base_Activity implements
        OnClickListener {
    private String deviceId;
    private Button btn_goBack;
    private Fragment device_gaiaa_fragment;
    /**
     * Message 0 runs the delayed getDeviceChangelessDatas call with the activity, deviceId and
     * false. Message 1 starts Gaiaa_WifiConnect_Activity. Other message codes are ignored apart
     * from the log line.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i("CommData", "延迟发送");

            if (msg.what == 0) {
                ((Gaiaa_Device_Gaiaa_Fragment) device_gaiaa_fragment)
                        .getDeviceChangelessDatas(
                                Gaiaa_Device_Gaiaa_Activity.this, deviceId,
                                false);
            } else if (msg.what == 1) {
                Intent intent = new Intent(Gaiaa_Device_Gaiaa_Activity.this,
                        Gaiaa_WifiConnect_Activity.class);
                startActivity(intent);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_device_gaiaa_activity);
        System_Util.configLanguage(this);

        this.btn_goBack = ((Button) findViewById(R.id.btn_goBack));
        deviceId = getIntent().getStringExtra("deviceId");

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        device_gaiaa_fragment = new Gaiaa_Device_Gaiaa_Fragment();

        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        // For example, deviceId "B7" with displayMode 1 gives the tag "B7_1"; a missing deviceId
        // extra gives "null_1".
        bundle.putString("fragmentTag", deviceId + "_" + Global.displayMode);
        device_gaiaa_fragment.setArguments(bundle);

        transaction.add(R.id.ll_content, device_gaiaa_fragment);
        // The data request below is made on this same fragment object directly after commit, using
        // the reference kept in device_gaiaa_fragment.
        transaction.commit();

        // Retry later if the UDP service is not running yet
        if (Global.udpService != null) {
            ((Gaiaa_Device_Gaiaa_Fragment) device_gaiaa_fragment)
                    .getDeviceChangelessDatas(this, deviceId, false);
        } else {
            handler.sendEmptyMessageDelayed(0, 1000L);
        }
        this.btn_goBack.setOnClickListener(this);

        if (getIntent() != null) {
            boolean isOpenWifiConn = getIntent().getBooleanExtra(
                    "isOpenWifiConn", false);

            if (isOpenWifiConn)
                handler.sendEmptyMessageDelayed(1, 500L);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_goBack:
                // Back just finishes; a handler message that is still pending is not removed here.
                finish();
                break;
            default:
                break;
        }
    }
}
