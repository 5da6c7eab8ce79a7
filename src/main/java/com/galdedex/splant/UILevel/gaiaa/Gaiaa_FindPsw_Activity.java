/*
 * Resets a password by SMS code. The user requests a code for the number in the phone field, then
 * submits number, code and new password together. A successful code request disables the send
 * control and starts a 60-second countdown, in which the handler posts message 0 to itself once a
 * second. The count and the telphone field are shared by the click handlers, the response
 * callbacks and that handler. A successful reset posts a ClearPsw event on the default EventBus
 * and finishes, and onDestroy drops any pending countdown ticks.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.ModelLevel.event.ClearPsw;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_FindPsw_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {

    /** 返回按钮 */
    private Button btn_goBack;

    /** 电话号码 */
    private EditText edt_telphone;

    /** 验证码 */
    private EditText edt_verCode;

    /** 发送验证码按钮 */
    private TextView tv_sendVerCode;

    /** 秒 */
    private TextView tv_seconds;

    /** 密码 */
    private EditText edt_Psw;

    /** 确定按钮 */
    private Button btn_enter;

    /** 电话 */
    private String telphone = "";

    /** 倒计时剩余的秒数 */
    private int count = 60;

    private sPlantAsyncHttpClient sPlantClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_findpsw_activity);
        // 配置语言
        System_Util.configLanguage(this);
        btn_goBack = (Button) findViewById(R.id.btn_goBack);
        edt_telphone = (EditText) findViewById(R.id.edt_telphone);
        edt_verCode = (EditText) findViewById(R.id.edt_verCode);
        tv_sendVerCode = (TextView) findViewById(R.id.tv_sendVerCode);
        tv_seconds = (TextView) findViewById(R.id.tv_seconds);
        edt_Psw = (EditText) findViewById(R.id.edt_psw);
        btn_enter = (Button) findViewById(R.id.btn_enter);
        sPlantClient=sPlantAsyncHttpClient.getInstance();
        btn_goBack.setOnClickListener(this);
        tv_sendVerCode.setOnClickListener(this);
        btn_enter.setOnClickListener(this);
        // The "account" extra, as Gaiaa_FindPsw0_Activity passes it, pre-fills the phone field.
        // This local shadows the telphone field, which stays empty until a send or submit reads
        // the field.
        Intent intent=getIntent();
        if(intent!=null){
            String telphone=intent.getStringExtra("account");
            edt_telphone.setText(telphone);
        }
    }
    
    /**
     * 发送验证码
     */
    private void sendVerCode() {
        // The trimmed number goes under "number" with "type" 2.
        telphone = edt_telphone.getText().toString().trim();
        RequestParams params = new RequestParams();
        params.put("number", telphone);
        params.put("type", 2);
        sPlantClient.post("/Admin/Apis/sendVerifyCode", params,
                new sPlantJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // succeed == 1 starts the countdown, succeed == 0 shows the server's
                            // message, and any other value changes nothing. A reply the JSON calls
                            // cannot read shows the send-failure toast.
                            if (response.getInt("succeed") == 1) {
                                Toast.makeText(Gaiaa_FindPsw_Activity.this,
                                        getString(R.string.gaiaa_register_txt5), Toast.LENGTH_SHORT).show();
                                // The send control is disabled before the first tick is queued, so
                                // it cannot be pressed again until the handler re-enables it at
                                // zero.
                                tv_sendVerCode.setEnabled(false);
                                tv_seconds.setText("60S");
                                count = 60;
                                // A tick still queued by an earlier send is dropped, so one
                                // countdown runs.
                                handler.removeMessages(0);
                                handler.sendEmptyMessageDelayed(0, 1 * 1000);
                            } else if (response.getInt("succeed") == 0) {
                                String msg = response.getString("message");
                                Toast.makeText(Gaiaa_FindPsw_Activity.this, msg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(Gaiaa_FindPsw_Activity.this,
                                    getString(R.string.gaiaa_register_txt6), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(Gaiaa_FindPsw_Activity.this,
                                getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_goBack:// 返回按钮
            this.finish();
            break;
        case R.id.tv_sendVerCode:// 发送验证码
            sendVerCode();
            break;
        case R.id.btn_enter:// 确认按钮
            // Fields are checked in the order phone, code, password, then length. Only the first
            // failure is reported, with the soft keyboard opened on that field.
            telphone = edt_telphone.getText().toString().trim();
            final String verCode = edt_verCode.getText().toString().trim();
            final String psw = edt_Psw.getText().toString().trim();
            if (telphone.equals("")) {
                System_Util.showSoftInputFromWindow(edt_telphone);
                Toast.makeText(this, getString(R.string.gaiaa_findpsw_txt1), Toast.LENGTH_SHORT)
                        .show();
            } else if (verCode.equals("")) {
                System_Util.showSoftInputFromWindow(edt_verCode);
                Toast.makeText(this, getString(R.string.gaiaa_findpsw_txt17), Toast.LENGTH_SHORT)
                        .show();
            } else if (psw.equals("")) {
                System_Util.showSoftInputFromWindow(edt_Psw);
                Toast.makeText(this, getString(R.string.gaiaa_findpsw_txt18), Toast.LENGTH_SHORT)
                        .show();
            } else if(psw.length()<6||psw.length()>18){
                System_Util.showSoftInputFromWindow(edt_Psw);
                Toast.makeText(this, getString(R.string.gaiaa_findpsw_txt9), Toast.LENGTH_SHORT)
                        .show();
            }else {
                // The phone number goes under "mobile", the code under "verityCode", the new
                // password under "newPwd", and "type" is 1.
                RequestParams params = new RequestParams();
                params.put("mobile", telphone);
                params.put("verityCode", verCode);
                params.put("newPwd", psw);
                params.put("type", 1);
                sPlantClient.post("/Admin/Apis/UsersForgotPWD", params,
                        new sPlantJsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    // On success, ClearPsw reaches subscribers on the default
                                    // EventBus before the screen closes. succeed == 0 shows the
                                    // server's message, and any other value or an unreadable reply
                                    // shows the reset-failed toast.
                                    if (response.getInt("succeed") == 1) {
                                        EventBus.getDefault().post(new ClearPsw());
                                        Toast.makeText(Gaiaa_FindPsw_Activity.this,
                                                getString(R.string.gaiaa_findpsw_txt10),
                                                Toast.LENGTH_SHORT).show();
                                        Gaiaa_FindPsw_Activity.this.finish();
                                    } else if (response.getInt("succeed") == 0) {
                                        String msg = response.getString("message");
                                        Toast.makeText(Gaiaa_FindPsw_Activity.this, msg,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(Gaiaa_FindPsw_Activity.this,
                                                getString(R.string.gaiaa_findpsw_txt11),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(Gaiaa_FindPsw_Activity.this,
                                            getString(R.string.gaiaa_findpsw_txt11),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                    JSONObject errorResponse) {
                                Toast.makeText(Gaiaa_FindPsw_Activity.this,
                                        getString(R.string.system_request_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }
            break;
        default:
            break;
        }
    }

    /**
     * 60秒倒计时后可以继续获取验证码
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Each tick decrements before displaying. A send that shows "60S" is followed by
                // "59S" one second later and reaches 0 after sixty ticks; at that point the
                // control is re-enabled and the text cleared instead of another tick being queued.
                count--;
                tv_seconds.setText(String.valueOf(count) + "S");
                if (count > 0) {
                    handler.sendEmptyMessageDelayed(0, 1 * 1000);
                } else {
                    tv_sendVerCode.setEnabled(true);
                    tv_seconds.setText("");
                }
            }
        }

    };

    @Override
    protected void onDestroy() {
        // Removing every pending message stops a running countdown from updating the views after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
