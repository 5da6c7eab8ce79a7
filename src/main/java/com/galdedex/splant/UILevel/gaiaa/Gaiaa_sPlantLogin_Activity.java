/*
 * Signs a user in by account and password, then loads that user's devices before opening the main
 * screen. onCreate fills the fields from an "account" intent extra or, when it is absent, from the
 * "User" preferences, and onClick validates the input and posts UsersLogin. A successful login
 * stores the token and user in Global and calls getDeviceList, which rebuilds Global.deviceList,
 * persists the session, starts Gaiaa_Main_Activity and posts CloseLogin. isCanLogion blocks new
 * attempts while either request is pending. The EventBus registration made in onCreate lets
 * ClearPsw empty the password field until onDestroy unregisters it.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ModelLevel.DeviceListBean;
import com.galdedex.splant.ModelLevel.User;
import com.galdedex.splant.ModelLevel.event.ClearPsw;
import com.galdedex.splant.ModelLevel.event.CloseLogin;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_DataType_Util;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 用户登录页
 */
public class Gaiaa_sPlantLogin_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {

    private Button btn_goBack;
    private EditText edt_telphone;
    private EditText edt_psw;
    private Button btn_enter;
    private TextView tv_forgetPsw;

    private CheckBox chk_rePsw;

    /**
     * Assigned in onClick before the login request and reused by getDeviceList, which therefore
     * only runs after a login has been sent.
     */
    private sPlantAsyncHttpClient sPlantClient;
    private SharedPreferences preferences;
    /**
     * Login gate: set false once the input passes validation and set true again by the callbacks
     * that end an attempt, so repeated taps cannot start overlapping requests.
     */
    private boolean isCanLogion = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_splantlogin_activity);

        System_Util.configLanguage(this);

        btn_goBack = (Button) findViewById(R.id.btn_goBack);
        edt_telphone = (EditText) findViewById(R.id.edt_telphone);
        edt_psw = (EditText) findViewById(R.id.edt_psw);
        btn_enter = (Button) findViewById(R.id.btn_enter);
        chk_rePsw = (CheckBox) findViewById(R.id.chk_rePsw);
        tv_forgetPsw = (TextView) findViewById(R.id.tv_forgetPsw);

        btn_goBack.setOnClickListener(this);
        btn_enter.setOnClickListener(this);
        chk_rePsw.setOnClickListener(this);
        tv_forgetPsw.setOnClickListener(this);

        // Wrapping the text in <u> tags makes the forgot-password link render underlined.
        tv_forgetPsw.setText(Html.fromHtml("<u>" + getString(R.string.gaiaa_splantlogin_txt4) + "</u>")); //下划线

        // The "User" file holds the remembered account, password and rePsw flag read here, plus
        // the session keys written in getDeviceList.
        preferences = getSharedPreferences("User", MODE_PRIVATE);

        String account = "";
        if (getIntent() != null) {
            account = getIntent().getStringExtra("account");
        }

        // getStringExtra returns null when the caller passed no "account" extra, so that case
        // restores the saved account and, only if rePsw is set (default true), the saved password.
        if (account == null) {
            account = preferences.getString("account", "");
            edt_telphone.setText(account);
            boolean rePsw = preferences.getBoolean("rePsw", true);
            chk_rePsw.setChecked(rePsw);
            if (rePsw) {
                String psw = preferences.getString("password", "");
                edt_psw.setText(psw);
            }
        } else {
            // An account handed in by the caller wins: the password stays empty, and the box is
            // ticked on screen only, since rePsw is written just when the user clicks it.
            edt_telphone.setText(account);
            chk_rePsw.setChecked(true);
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_goBack:
                finish();
                break;
            case R.id.btn_enter:  //登陆
                // Taps are ignored while a login or device-list request is still pending.
                if (isCanLogion) {
                    // Both inputs are trimmed, so a field holding only spaces counts as empty and
                    // " 123 " is sent as "123".
                    final String telphone = edt_telphone.getText().toString().trim();
                    final String psw = edt_psw.getText().toString().trim();

                    // On empty input the field gets focus and the keyboard, a toast explains, and
                    // isCanLogion is still true so the user can retry.
                    if (System_DataType_Util.isEmptyOrNull(telphone)) {
                        System_Util.showSoftInputFromWindow(edt_telphone);
                        Toast.makeText(this, getString(R.string.gaiaa_splantlogin_txt1), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (System_DataType_Util.isEmptyOrNull(psw)) {
                        System_Util.showSoftInputFromWindow(edt_psw);
                        Toast.makeText(this, getString(R.string.gaiaa_splantlogin_txt6), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    RequestParams params = new RequestParams();
                    params.put("account", telphone);
                    params.put("password", psw);
                    isCanLogion = false;

                    sPlantClient = sPlantAsyncHttpClient.getInstance();
                    sPlantClient.post("/Admin/Apis/UsersLogin", params, new sPlantJsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // succeed 1 means accepted: the token is kept in Global.token and
                                // the "message" object is mapped onto User by Gson.
                                if (response.getInt("succeed") == 1) {
                                    Global.token = response.getString("token");
                                    JSONObject userMessage = response.getJSONObject("message");
                                    Gson gson = new Gson();
                                    Global.user = gson.fromJson(userMessage.toString(), User.class);
                                    if (Global.user != null) {
                                        // The credentials are passed on so they are saved only
                                        // once the device list has also loaded.
                                        getDeviceList(telphone, psw);
                                    } else {
                                        Toast.makeText(Gaiaa_sPlantLogin_Activity.this, getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (response.getInt("succeed") == 0) {
                                    // succeed 0 carries a server-written reason in "message",
                                    // which is shown as is; any other value gets the generic
                                    // failure text.
                                    isCanLogion = true;
                                    String msg = response.getString("message");
                                    Toast.makeText(Gaiaa_sPlantLogin_Activity.this, msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    isCanLogion = true;
                                    Toast.makeText(Gaiaa_sPlantLogin_Activity.this, getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                // Missing or mistyped keys make the JSON getters throw, so the
                                // attempt ends with the generic failure and login is allowed
                                // again.
                                isCanLogion = true;
                                Toast.makeText(Gaiaa_sPlantLogin_Activity.this, getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            isCanLogion = true;
                            Toast.makeText(Gaiaa_sPlantLogin_Activity.this, getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case R.id.chk_rePsw:
                // The tick is saved as soon as it changes, independent of login; getDeviceList
                // reads the box again to decide whether to store the password.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("rePsw", chk_rePsw.isChecked());
                editor.apply();
                break;
            case R.id.tv_forgetPsw:
                Intent intent = new Intent(Gaiaa_sPlantLogin_Activity.this, Gaiaa_FindPsw0_Activity.class);
                // The untrimmed account text is handed to the find-password flow as its "account"
                // extra.
                intent.putExtra("account", edt_telphone.getText().toString());
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot EventBus calls onEventMainThread on the main thread, so the field can be cleared
     * directly when another screen posts ClearPsw.
     */
    public void onEventMainThread(ClearPsw clearPsw) {
        edt_psw.setText("");
    }


    /**
     * 根据userId来获取设备列表
     */
    private void getDeviceList(final String telphone, final String psw) {
        RequestParams params = new RequestParams();
        // Relies on Global.user, which the login callback sets just before this call.
        params.put("userId", Global.user.getUserid());

        sPlantClient.post("/Admin/Apis/DevicesList", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("succeed") == 1) {
                        Gson gson = new Gson();
                        DeviceListBean deviceListBean = gson.fromJson(response.toString(), DeviceListBean.class);
                        if (deviceListBean != null) {
                            if (Global.deviceList != null) {
                                Global.deviceList.clear();
                            }
                            // The server list replaces the previous contents, and a Device with
                            // devid "0" and item type 0 is appended last. Gaiaa_Device_Adapter
                            // draws that entry as the add-device tile, so three devices from the
                            // server give four entries.
                            Global.deviceList.addAll(deviceListBean.getDevicelist());
                            Device addDevice = new Device();
                            addDevice.setDevid("0");
                            addDevice.setItemType(0);
                            Global.deviceList.add(addDevice);
                            Global.loginType = 0;

                            // Persists the session for later launches; the password is written
                            // only while the box is ticked, and otherwise the stored value is not
                            // touched.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("userId", Global.user.getUserid());
                            editor.putBoolean("isLogioned", true);
                            editor.putString("token", Global.token);
                            editor.putInt("loginType", Global.loginType);
                            editor.putString("account", telphone);
                            if (chk_rePsw.isChecked()) {
                                editor.putString("password", psw);
                            }
                            editor.apply();

                            // The main screen is started first, then CloseLogin lets other
                            // subscribed screens close, and finish removes this one.
                            Intent intent = new Intent(Gaiaa_sPlantLogin_Activity.this, Gaiaa_Main_Activity.class);
                            startActivity(intent);
                            EventBus.getDefault().post(new CloseLogin());
                            finish();
                        } else {
                            Toast.makeText(Gaiaa_sPlantLogin_Activity.this, getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(Gaiaa_sPlantLogin_Activity.this, getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                    }
                    // Reached after both a success and a non-1 succeed, so a refused device list
                    // still allows another try.
                    isCanLogion = true;
                } catch (Exception e) {
                    isCanLogion = true;
                    Toast.makeText(Gaiaa_sPlantLogin_Activity.this, getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Device-list transport failures show the generic request error rather than the
                // login screen's network-error text.
                Toast.makeText(Gaiaa_sPlantLogin_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
                isCanLogion = true;
            }
        });
    }
}
