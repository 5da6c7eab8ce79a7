/*
 * Shows an about screen with the app's version, taken from System_Util.getVersion and shown after
 * " v". The back button closes it.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

public class Gaiaa_AboutUs_Activity extends Gaiaa_Base_Activity implements
		OnClickListener {
	private Button btn_goBack;
	private TextView tv_softVersion;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gaiaa_aboutus_activity);
		System_Util.configLanguage(this);

		this.btn_goBack = ((Button) findViewById(R.id.btn_goBack));
		this.tv_softVersion = ((TextView) findViewById(R.id.tv_softVersion));
		// The leading space and "v" are part of the text, so version 1.2 is shown as " v1.2".
		this.tv_softVersion.setText(" v" + System_Util.getVersion(this));

		this.btn_goBack.setOnClickListener(this);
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
