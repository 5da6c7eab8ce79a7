/*
 * Starts password recovery from a single account field. When OK is pressed, the trimmed text is
 * routed by its shape: a phone number goes to a registration check, and an email address goes to a
 * recovery-mail request. A registered phone number is handed to Gaiaa_FindPsw_Activity as its
 * "account" extra, and this screen finishes. A sent recovery mail posts a ClearPsw event on the
 * default EventBus and also finishes. Both requests go through the shared sPlantAsyncHttpClient
 * and report outcomes as toasts, with a generic request-error toast on HTTP failure.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.ModelLevel.event.ClearPsw;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_StringMatches_Util;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_FindPsw0_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {

    private Button btn_goBack;

    private EditText edt_account;

    private Button btn_ok;

    private sPlantAsyncHttpClient sPlantClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_findpsw0_activity);
        // 配置语言
        System_Util.configLanguage(this);
        btn_goBack = (Button) findViewById(R.id.btn_goBack);
        edt_account = (EditText) findViewById(R.id.edt_account);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_goBack.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        // When a caller supplies the "account" extra, it pre-fills the field so the user can press
        // OK directly.
        if (getIntent() != null) {
            String account = getIntent().getStringExtra("account");
            edt_account.setText(account);
        }
        // The client is the shared singleton, and checkAccount posts through the reference stored
        // here.
        sPlantClient = sPlantAsyncHttpClient.getInstance();
    }

    /**
     * 发送找回密码邮件
     */
    private void sendEmail(String email) {
        sPlantClient = sPlantAsyncHttpClient.getInstance();
        // The address is sent as a list under "email", so the single address is wrapped in a
        // one-element list; "type" 1 goes with it.
        List<String> emailList = new ArrayList<String>();
        emailList.add(email);
        RequestParams params = new RequestParams();
        params.put("email", emailList);
        params.put("type", 1);
        sPlantClient.post("/Admin/Apis/sendEmail", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only succeed == 1 is acted on. Any other value, or a reply the JSON calls
                    // cannot read, leaves the screen unchanged with no toast.
                    if (response.getInt("succeed") == 1) {
                        // Only the first entry of resultList is read, matching the one address
                        // sent. Its result picks the outcome: 0 shows the server's error_msg, 1
                        // reports the mail as sent, and any other value shows nothing.
                        JSONObject json = (JSONObject) (response.getJSONArray("resultList")
                                .get(0));
                        int result = json.getInt("result");
                        if (result == 0) {
                            Toast.makeText(Gaiaa_FindPsw0_Activity.this,
                                    json.getString("error_msg"), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (result == 1) {
                            //转到邮箱找密码
                            Toast.makeText(Gaiaa_FindPsw0_Activity.this,
                                    getString(R.string.gaiaa_findpsw_txt13), Toast.LENGTH_SHORT)
                                    .show();
                            // ClearPsw reaches every subscriber on the default EventBus before
                            // this screen closes.
                            EventBus.getDefault().post(new ClearPsw());
                            Gaiaa_FindPsw0_Activity.this.finish();
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Gaiaa_FindPsw0_Activity.this,
                        getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 检查用户名
     */
    private void checkAccount() {
        // The account is read from the field again rather than passed in. It is final so the
        // response callback can forward the same value to the next screen.
        final String account=edt_account.getText().toString().trim();
        RequestParams params = new RequestParams();
        params.put("account", account);
        sPlantClient.post("/Admin/Apis/checkAccount", params,
                new sPlantJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.getInt("succeed") == 1) {
                                // A registered number (isRegister == 1) moves on to the SMS-code
                                // reset screen, which puts the "account" extra into its phone
                                // field. Finishing here keeps this screen off the back stack.
                                if (response.getInt("isRegister") == 1) {
                                    // 跳转到找回密码界面
                                    Intent intent = new Intent(Gaiaa_FindPsw0_Activity.this,
                                            Gaiaa_FindPsw_Activity.class);
                                    intent.putExtra("account", account);
                                    startActivity(intent);
                                    Gaiaa_FindPsw0_Activity.this.finish();
                                } else {
                                    Toast.makeText(Gaiaa_FindPsw0_Activity.this,
                                            getString(R.string.gaiaa_findpsw_txt19),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else if (response.getInt("succeed") == 0) {
                                String msg = response.getString("message");
                                if (msg != null) {
                                    Toast.makeText(Gaiaa_FindPsw0_Activity.this, msg,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(Gaiaa_FindPsw0_Activity.this,
                                        getString(R.string.system_request_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(Gaiaa_FindPsw0_Activity.this,
                                    getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(Gaiaa_FindPsw0_Activity.this,
                                getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_goBack:
            this.finish();
            break;
        case R.id.btn_ok:
            // An empty field is rejected first. The phone check runs before the email check, so
            // text matching both would take the phone route, and text matching neither gets the
            // format toast.
            String account=edt_account.getText().toString().trim();
            if(account.equals("")){
                Toast.makeText(this, getString(R.string.gaiaa_updatepsw_txt18), Toast.LENGTH_SHORT).show();
            }else {
                if(System_StringMatches_Util.isChinaPhoneLegal(account)){
                    checkAccount();
                }else if(System_StringMatches_Util.isEmail(account)){
                    sendEmail(account);
                }else{
                    Toast.makeText(this, getString(R.string.gaiaa_register_txt15), Toast.LENGTH_SHORT).show();
                }
            }
            break; 
        default:
            break;
        }
    }

}
