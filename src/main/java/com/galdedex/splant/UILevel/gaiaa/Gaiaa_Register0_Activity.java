/*
 * First registration step. The user enters a phone number or an email, the screen checks its
 * format locally, and then it asks the server whether that account already exists. onClick sets
 * isPhone and calls checkAccount, and the reply reads isPhone to choose the next step. An
 * unregistered phone triggers sendVerCode and, on success, the code-entry screen. An unregistered
 * email goes straight to the email step, and a registered account goes to the login screen. The
 * agreement link fetches an address from the server and opens it in a web screen.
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
import com.galdedex.splant.SystemDefinedLevel.Utils.System_StringMatches_Util;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.System_Web_Activity;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_Register0_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {

    private Button btn_goBack;
    private EditText edt_account;
    private Button btn_next;
    private TextView tv_agreement;
    private sPlantAsyncHttpClient sPlantClient;
    /**
     * Set on each valid click before checkAccount and read later in that call's asynchronous
     * reply, so it reflects the kind of account most recently submitted.
     */
    private boolean isPhone=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_register0_activity);
        System_Util.configLanguage(this);
        btn_goBack=(Button)findViewById(R.id.btn_goBack);
        edt_account=(EditText)findViewById(R.id.edt_account);
        btn_next=(Button)findViewById(R.id.btn_next);
        tv_agreement=(TextView)findViewById(R.id.tv_agreement);

        btn_goBack.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        tv_agreement.setOnClickListener(this);
        //获取焦点弹出输入法
        System_Util.showSoftInputFromWindow(this, edt_account);//获取焦点而弹出输入法

        sPlantClient = sPlantAsyncHttpClient.getInstance();
    }
    private void sendVerCode(){
        // Reads the field again instead of reusing the account that checkAccount sent, so it sends
        // whatever the field holds when the check's reply arrives. The same value is handed to the
        // next screen.
        final String telphone=edt_account.getText().toString().trim();
        RequestParams requestParams = new RequestParams();
        requestParams.put("number",telphone);//手机号
        // Only the phone path calls this method; type 1 is sent as given.
        requestParams.put("type",1);//类型
        sPlantClient.post("/Admin/Apis/sendVerifyCode", requestParams, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // succeed 1 moves on to code entry with the number and finishes this screen.
                    // succeed 0 shows the server's message, and any other value or a parse error
                    // shows the generic send-failure text.
                    if(response.getInt("succeed")==1){
                        Toast.makeText(Gaiaa_Register0_Activity.this, getString(R.string.gaiaa_register_txt5), Toast.LENGTH_SHORT).show();
                        Intent intent=new Intent(Gaiaa_Register0_Activity.this,Gaiaa_Register1_Activity.class);
                        intent.putExtra("telphone",telphone);
                        startActivity(intent);
                        finish();
                    }else if(response.getInt("succeed")==0){
                        String msg=response.getString("message");
                        if(msg!=null){
                            Toast.makeText(Gaiaa_Register0_Activity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(Gaiaa_Register0_Activity.this, getString(R.string.gaiaa_register_txt6), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    Toast.makeText(Gaiaa_Register0_Activity.this, getString(R.string.gaiaa_register_txt6), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Gaiaa_Register0_Activity.this, getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
            }
        });

    }
    private void gotoAgreement(){
        RequestParams requestParams=new RequestParams();
        sPlantClient.post("/Admin/Apis/getUserProtocol", requestParams, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only succeed 1 opens the page. Any other value and any parse error are
                    // dropped without a message, so the tap shows nothing.
                    if(response.getInt("succeed")==1){
                        // The server supplies only the address; the page title comes from a local
                        // string resource.
                        String url=response.getString("URL");
                        Intent intent=new Intent(Gaiaa_Register0_Activity.this,System_Web_Activity.class);
                        intent.putExtra("title",getString(R.string.gaiaa_terms_txt0));
                        intent.putExtra("url",url);
                        startActivity(intent);
                    }
                }catch (Exception e){

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Gaiaa_Register0_Activity.this,getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void checkAccount(){
        final String account=edt_account.getText().toString().trim();
        RequestParams requestParams = new RequestParams();
        requestParams.put("account", account);
        sPlantClient.post("/Admin/Apis/checkAccount", requestParams, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response.getInt("succeed")==1){
                        // isRegister 0 continues registration by account kind; any other value is
                        // treated as already registered.
                        if(response.getInt("isRegister")==0){//如果账号没有注册，则继续去往注册页面
                            if(isPhone){
                                // This screen stays open until the code request's reply, which
                                // opens Gaiaa_Register1_Activity and finishes it, or shows why not.
                                sendVerCode();
                            }else {
                                Intent intent=new Intent(Gaiaa_Register0_Activity.this,Gaiaa_Register2_Activity.class);
                                intent.putExtra("email",account);
                                startActivity(intent);
                                finish();
                            }
                        }else {
                            // An existing account goes to login with the account passed along. The
                            // message matches the account kind, and this screen finishes.
                            Intent intent=new Intent(Gaiaa_Register0_Activity.this,Gaiaa_sPlantLogin_Activity.class);
                            intent.putExtra("account",account);
                            startActivity(intent);
                            if(isPhone){
                                Toast.makeText(Gaiaa_Register0_Activity.this, getString(R.string.gaiaa_register_txt20), Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(Gaiaa_Register0_Activity.this, getString(R.string.gaiaa_register_txt14), Toast.LENGTH_SHORT).show();
                            }
                            finish();
                        }
                    }else if(response.getInt("succeed")==0){//返回错误信息
                        String msg=response.getString("message");
                        if(msg!=null){
                            Toast.makeText(Gaiaa_Register0_Activity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        // Other succeed values, parse errors and transport failures all show the
                        // same request error and leave the user on this screen.
                        Toast.makeText(Gaiaa_Register0_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    Toast.makeText(Gaiaa_Register0_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Gaiaa_Register0_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
            }
        });


    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_goBack://退出界面
                finish();
                break;
            case R.id.btn_next://请求服务器，验证用户账号合法性，非法则不进行下一步,进行请求发送验证码
                String account = edt_account.getText().toString().trim();
                // The phone format is tested first, so input matching both tests counts as a
                // phone. Input matching neither gets a format message and sends no request.
                if(System_StringMatches_Util.isChinaPhoneLegal(account)){
                    isPhone=true;//用于点击下一步之后，使用系统判断做出相应的操作
                    checkAccount();
                }else if(System_StringMatches_Util.isEmail(account)){
                    isPhone=false;
                    checkAccount();
                }else {
                    Toast.makeText(this, getString(R.string.gaiaa_register_txt15), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_agreement://跳转到用户协议
                gotoAgreement();
                break;
        }
    }
}
