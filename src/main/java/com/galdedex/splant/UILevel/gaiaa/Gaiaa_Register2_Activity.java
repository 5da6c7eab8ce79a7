/*
 * Email variant of the registration form. The email comes from the launching intent and is only
 * displayed; the user enters a nickname and password. These are checked with the same length rules
 * as the phone form but with no verification code, then posted to the same register endpoint. On
 * success it opens the login screen with the email as the account, shows a confirmation toast and
 * closes. There is no countdown or resend logic, so the screen holds no timed state.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.os.Bundle;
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

public class Gaiaa_Register2_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {
    private Button btn_goBack;

    private EditText edt_nickName;//用户昵称
    private EditText edt_passWord;//密码

    private Button btn_finishRegister;
    private TextView tv_email;//邮箱

    /**
     * Starts as "" and is replaced by the "email" extra, which may be null if the extra is
     * missing. It is sent as "number" on registration and passed on as "account".
     */
    private String email = "";//邮箱

    private sPlantAsyncHttpClient sPlantClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_register2_activity);
        System_Util.configLanguage(this);
        //控件初始化
        btn_goBack = (Button) findViewById(R.id.btn_goBack);
        edt_nickName = (EditText) findViewById(R.id.edt_nickName);
        edt_passWord = (EditText) findViewById(R.id.edt_psw);
        btn_finishRegister = (Button) findViewById(R.id.btn_finishRegister);
        tv_email = (TextView) findViewById(R.id.tv_email);
        //注册监听器
        btn_goBack.setOnClickListener(this);
        btn_finishRegister.setOnClickListener(this);
        //网络请求客户端
        sPlantClient = sPlantAsyncHttpClient.getInstance();
        //自动弹出输入法
        System_Util.showSoftInputFromWindow(this, edt_nickName);
        //接收邮箱
        try {
            // Any exception while reading the extra or showing it is swallowed. The screen stays
            // usable with whatever email was read, or the initial empty string.
            Intent intent = getIntent();
            email = intent.getStringExtra("email");
            tv_email.setText(email);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_goBack://后退
                finish();
                break;
            case R.id.btn_finishRegister://注册
                // Both inputs are trimmed, so surrounding spaces are not counted and an all-space
                // password is rejected as empty.
                String nickName = edt_nickName.getText().toString().trim();
                String psw = edt_passWord.getText().toString().trim();
                //验证用户输入数据完整性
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
                // The inclusive range 6–18 is checked after the empty case. A 6-character password
                // passes and a 19-character one is rejected.
                if (psw.length() < 6 || psw.length() > 18) {
                    System_Util.showSoftInputFromWindow(edt_passWord);
                    Toast.makeText(this, getString(R.string.gaiaa_register_txt7), Toast.LENGTH_SHORT).show();
                    return;
                }
                //创建请求参数实例
                RequestParams params = new RequestParams();
                //包装请求参数
                params.put("number", email);
                // The email goes under the same "number" key the phone form uses. Unlike that
                // form, no "code" parameter is added.
                params.put("password", psw);
                params.put("userName", nickName);
                //发送请求
                sPlantClient.post("/Admin/Apis/userRegister", params, new sPlantJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // On success the email goes to the login screen as "account" before
                            // this screen finishes, so Back skips the form.
                            if (response.getInt("succeed") == 1) {//注册成功
                                Intent intent = new Intent(Gaiaa_Register2_Activity.this, Gaiaa_sPlantLogin_Activity.class);
                                intent.putExtra("account", email);
                                startActivity(intent);
                                Toast.makeText(Gaiaa_Register2_Activity.this, getString(R.string.gaiaa_register_txt11), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {//注册失败
                                // Any value other than 1 is a failure, and the server's message is
                                // shown. Unreadable JSON falls to the catch and a generic toast.
                                String msg = response.getString("message");
                                Toast.makeText(Gaiaa_Register2_Activity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(Gaiaa_Register2_Activity.this, getString(R.string.gaiaa_register_txt8), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Transport failure uses the shared request-error string. The entered
                        // values stay in place for another try.
                        Toast.makeText(Gaiaa_Register2_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
                    }
                });

                break;
        }
    }
}
