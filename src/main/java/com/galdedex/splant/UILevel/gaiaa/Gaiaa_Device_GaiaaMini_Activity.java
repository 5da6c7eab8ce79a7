/*
 * Hosts a Gaiaa_Device_GaiaaMini_Fragment for the device named by the "deviceId" extra, and asks
 * the fragment to fetch that device's fixed data. If Global.udpService is not set yet, the request
 * is made once, after a one-second delay, through the handler. When the "isOpenWifiConn" extra is
 * true, the Wi-Fi connect screen is opened half a second after creation.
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
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Device_GaiaaMini_Fragment;

public class Gaiaa_Device_GaiaaMini_Activity extends Gaiaa_Base_Activity
		implements OnClickListener {
	private String deviceId;
	private Button btn_goBack;
	private Fragment device_gaiaaMini_fragment;
	/**
	 * Message 0 is the delayed data request and message 1 opens Gaiaa_WifiConnect_Activity. The
	 * request in message 0 does not check udpService again.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.i("CommData", "延迟发送");

			if (msg.what == 0) {
				((Gaiaa_Device_GaiaaMini_Fragment) device_gaiaaMini_fragment)
						.getDeviceChangelessDatas(
								Gaiaa_Device_GaiaaMini_Activity.this, deviceId,
								false);
			} else if (msg.what == 1) {
				Intent intent = new Intent(
						Gaiaa_Device_GaiaaMini_Activity.this,
						Gaiaa_WifiConnect_Activity.class);
				startActivity(intent);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gaiaa_device_gaiaamini_activity);
		System_Util.configLanguage(this);

		this.btn_goBack = ((Button) findViewById(R.id.btn_goBack));
		deviceId = getIntent().getStringExtra("deviceId");

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		device_gaiaaMini_fragment = new Gaiaa_Device_GaiaaMini_Fragment();

		Bundle bundle = new Bundle();
		bundle.putString("deviceId", deviceId);
		// The fragment tag joins the device id and Global.displayMode with an underscore, so the
		// id "A1" with mode 2 gives "A1_2".
		bundle.putString("fragmentTag", deviceId + "_" + Global.displayMode);
		device_gaiaaMini_fragment.setArguments(bundle);

		transaction.add(R.id.ll_content, device_gaiaaMini_fragment);
		transaction.commit();

		// Retry later if the UDP service is not running yet
		if (Global.udpService != null) {
			((Gaiaa_Device_GaiaaMini_Fragment) device_gaiaaMini_fragment)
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
			finish();
			break;
		default:
			break;
		}
	}
}
