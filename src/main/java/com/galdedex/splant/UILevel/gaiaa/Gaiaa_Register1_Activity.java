/*
 * Second step of phone registration. It shows the number handed over by the previous screen and
 * collects the verification code, nickname and password, then posts them to the register endpoint.
 * On success it opens the login screen with the number as the account and closes itself. A
 * main-thread Handler runs a 60-second countdown, one tick per second, started from onCreate. The
 * resend link is enabled only when the countdown reaches zero, and a successful resend resets and
 * restarts it. onDestroy clears pending ticks so none fire after the screen is gone.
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
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_Register1_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {
    private Button btn_goBack;

    private TextView tv_telphone;//手机号
    private EditText edt_verCode;//验证码
    private EditText edt_nickName;//用户昵称
    private EditText edt_passWord;//密码

    private Button btn_finishRegister;
    private TextView tv_reSendVerCode;//重新发送验证码
    private TextView tv_seconds;//倒计时

    /**
     * Replaced in onCreate by the "telphone" extra. getStringExtra returns null when that extra is
     * absent. The value is sent as "number" both for resending the code and for registering.
     */
    private String telphone = "";//手机号
    /**
     * Seconds left before a resend is allowed, shared by the tick handler and the resend callback.
     * It starts at 60, the first tick a second later shows 59S, and the sixtieth tick brings it to
     * 0 and enables the link.
     */
    private int count = 60;//倒计时秒数

    private sPlantAsyncHttpClient sPlantClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_register1_activity);
        System_Util.configLanguage(this);
        //控件初始化
        btn_goBack = (Button) findViewById(R.id.btn_goBack);
        tv_telphone = (TextView) findViewById(R.id.tv_telphone);
        edt_verCode = (EditText) findViewById(R.id.edt_verCode);
        edt_nickName = (EditText) findViewById(R.id.edt_nickName);
        edt_passWord = (EditText) findViewById(R.id.edt_psw);
        btn_finishRegister = (Button) findViewById(R.id.btn_finishRegister);
        tv_reSendVerCode = (TextView) findViewById(R.id.tv_reSendVerCode);
        tv_seconds = (TextView) findViewById(R.id.tv_seconds);
        //接收手机号
        Intent intent = getIntent();
        if (intent != null) {
            telphone = intent.getStringExtra("telphone");
            tv_telphone.setText(telphone);
        }
        //注册监听器
        btn_goBack.setOnClickListener(this);
        btn_finishRegister.setOnClickListener(this);
        tv_reSendVerCode.setOnClickListener(this);
        //网络请求客户端
        sPlantClient = sPlantAsyncHttpClient.getInstance();
        //初始化数据
        tv_seconds.setText(count + "S");
        // The link stays disabled until handleMessage counts down to zero. The first tick is
        // queued at the end of onCreate.
        tv_reSendVerCode.setEnabled(false);
        //弹出软键盘
        System_Util.showSoftInputFromWindow(this, edt_verCode);
        //循环主线程刷新UI
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * 发送验证码
     */
    private void sendVerCode() {
        //创建请求参数实例
        RequestParams params = new RequestParams();
        //包装请求参数
        params.put("number", telphone);
        params.put("type", 1);
        //发送请求
        sPlantClient.post("/Admin/Apis/sendVerifyCode", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only succeed values 1 and 0 are handled; any other value shows nothing. If
                    // "succeed" is missing or not an integer, getInt throws and the generic
                    // failure toast below is shown.
                    if (response.getInt("succeed") == 1) {//验证码发送成功
                        Toast.makeText(Gaiaa_Register1_Activity.this, getString(R.string.gaiaa_register_txt5), Toast.LENGTH_SHORT).show();
                        //重置倒计时
                        count = 60;
                        tv_seconds.setText(count + "S");
                        // Restarts the tick loop, which stopped when count reached 0, the only
                        // point at which the resend link becomes enabled. A tick still queued by
                        // an earlier send is dropped, so one loop runs.
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 1000);
                        //重置按钮点击状态，即重新发送验证码按钮点击失效
                        tv_reSendVerCode.setEnabled(false);
                    } else if (response.getInt("succeed") == 0) {//验证码发送失败
                        // The server's own message is shown as-is. If "message" is absent, the
                        // catch block shows the generic error instead.
                        String msg = response.getString("message");//错误提示
                        Toast.makeText(Gaiaa_Register1_Activity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Reached when the JSON fields can't be read. The countdown and link state are
                    // left as they were, so the user can tap resend again.
                    Toast.makeText(Gaiaa_Register1_Activity.this, getString(R.string.gaiaa_register_txt6), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Transport-level failure. The link stays enabled, so the resend can be retried at
                // once.
                Toast.makeText(Gaiaa_Register1_Activity.this, getString(R.string.gaiaa_register_txt6), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // One listener serves all three clickable views, told apart by their resource id.
        switch (v.getId()) {
            case R.id.btn_goBack://后退
                finish();
                break;
            case R.id.btn_finishRegister://注册
                // All three inputs are trimmed first, so an entry of only spaces counts as empty.
                String verCode = edt_verCode.getText().toString().trim();
                String nickName = edt_nickName.getText().toString().trim();
                String psw = edt_passWord.getText().toString().trim();
                //验证用户输入数据完整性
                if (verCode.equals("")) {
                    System_Util.showSoftInputFromWindow(edt_verCode);
                    Toast.makeText(this, getString(R.string.gaiaa_register_txt17), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The nickname has only an upper limit of 32 characters, so an empty nickname
                // passes and is sent as an empty string.
                if (nickName.length() > 32) {
                    System_Util.showSoftInputFromWindow(edt_nickName);
                    Toast.makeText(this, getString(R.string.gaiaa_register_txt13), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (psw.length() == 0) {
                    System_Util.showSoftInputFromWindow(edt_passWord);
                    Toast.makeText(this, getString(R.string.gaiaa_register_txt19), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checked after the empty case so that an empty password gets its own message.
                // Lengths 6 to 18 inclusive pass: "abc12" (5) is rejected, 18 characters pass, 19
                // are rejected.
                if (psw.length() < 6 || psw.length() > 18) {
                    System_Util.showSoftInputFromWindow(edt_passWord);
                    Toast.makeText(this, getString(R.string.gaiaa_register_txt7), Toast.LENGTH_SHORT).show();
                    return;
                }
                //创建请求参数实例
                RequestParams params = new RequestParams();
                //包装请求参数
                params.put("number", telphone);
                params.put("password", psw);
                params.put("userName", nickName);
                params.put("code", verCode);
                //发送请求
                sPlantClient.post("/Admin/Apis/userRegister", params, new sPlantJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // The number goes to the login screen as "account". finish() removes
                            // this form, so Back does not return to it.
                            if (response.getInt("succeed") == 1) {//注册成功
                                Intent intent = new Intent(Gaiaa_Register1_Activity.this, Gaiaa_sPlantLogin_Activity.class);
                                intent.putExtra("account", telphone);
                                startActivity(intent);
                                finish();
                            } else {//注册失败
                                // Every non-1 value is treated as failure and the server's message
                                // is shown. A missing message falls to the catch.
                                String msg = response.getString("message");
                                Toast.makeText(Gaiaa_Register1_Activity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(Gaiaa_Register1_Activity.this, getString(R.string.gaiaa_register_txt8), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Network or HTTP failure. The form keeps its input, so the user can
                        // submit again.
                        Toast.makeText(Gaiaa_Register1_Activity.this, getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.tv_reSendVerCode://发送验证码
                sendVerCode();
                break;
        }
    }

    /**
     * 用于刷新注册1页面
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 is used. Each tick lowers count and updates the label.
            if (msg.what == 0) {//验证码倒计时
                count--;
                tv_seconds.setText(String.valueOf(count) + "S");
                // Rescheduling stops once count reaches 0, which ends the loop. The next loop is
                // started only by a successful resend.
                if (count > 0) {
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {//重新发送验证码
                    tv_reSendVerCode.setEnabled(true);
                    // The seconds label is cleared instead of showing "0S" while the resend link
                    // is active.
                    tv_seconds.setText("");
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes every queued tick. Without this, a delayed message could run after destroy and
        // update views of a finished activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
