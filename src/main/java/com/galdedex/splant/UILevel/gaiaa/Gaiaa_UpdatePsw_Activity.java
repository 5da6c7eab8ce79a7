/*
 * Lets the signed-in user change the password. onCreate wires the back and Enter buttons and opens
 * the keyboard on the old-password field, and onClick checks the three fields in a fixed order
 * before anything is sent. Each failed check shows a toast and moves input to the field at fault,
 * so only the first problem is reported per tap. The request goes out only when Global.user is
 * set, and its handler closes the screen on success and otherwise leaves it open so the user can
 * try again.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 修改密码
 */

public class Gaiaa_UpdatePsw_Activity extends Gaiaa_Base_Activity implements View.OnClickListener{
    private Button btn_goBack,btn_Enter;
    private EditText edt_oldPsw,edt_newPsw,edt_newPsw2;
    /**
     * Taken from sPlantAsyncHttpClient.getInstance only when a request is sent, so it stays null
     * until the first valid submit.
     */
    private sPlantAsyncHttpClient sPlantClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_updatepsw_activity);
        System_Util.configLanguage(this);
        btn_goBack=(Button)findViewById(R.id.btn_goBack);
        edt_oldPsw=(EditText) findViewById(R.id.edt_oldPsw);
        edt_newPsw=(EditText) findViewById(R.id.edt_newPsw);
        edt_newPsw2=(EditText) findViewById(R.id.edt_newPsw2);
        btn_Enter=(Button)findViewById(R.id.btn_enter);

        btn_goBack.setOnClickListener(this);
        btn_Enter.setOnClickListener(this);

        System_Util.showSoftInputFromWindow(Gaiaa_UpdatePsw_Activity.this,edt_oldPsw);
    }

    @Override
    public void onClick(View v) {
        String oldPsw,newPsw,newPsw2;
        switch(v.getId()){
            case R.id.btn_goBack:
                finish();
                break;

            case R.id.btn_enter:
                // All three values are trimmed before checking and sending, so an entry of only
                // spaces counts as empty and outer spaces never reach the server.
                oldPsw=edt_oldPsw.getText().toString().trim();
                newPsw=edt_newPsw.getText().toString().trim();
                newPsw2=edt_newPsw2.getText().toString().trim();
                if(oldPsw.length()==0){
                    Toast.makeText(Gaiaa_UpdatePsw_Activity.this,getString(R.string.gaiaa_updatepsw_txt14),Toast.LENGTH_SHORT).show();
                    System_Util.showSoftInputFromWindow(edt_oldPsw);
                }
                else if(newPsw.length()==0){
                    Toast.makeText(Gaiaa_UpdatePsw_Activity.this,getString(R.string.gaiaa_updatepsw_txt15),Toast.LENGTH_SHORT).show();
                    System_Util.showSoftInputFromWindow(edt_newPsw);
                }
                else if(newPsw.length()<6||newPsw.length()>18){
                    System_Util.showSoftInputFromWindow(edt_newPsw);
                    edt_newPsw.setSelectAllOnFocus(true);
                    edt_newPsw.selectAll();
                    Toast.makeText(Gaiaa_UpdatePsw_Activity.this,getString(R.string.gaiaa_updatepsw_txt16)
                            ,Toast.LENGTH_SHORT).show();
                }
                else if(newPsw2.length()==0){
                    System_Util.showSoftInputFromWindow(edt_newPsw2);
                    Toast.makeText(Gaiaa_UpdatePsw_Activity.this, getString(R.string.gaiaa_updatepsw_txt17),
                            Toast.LENGTH_SHORT).show();
                }
                else if(!newPsw.equals(newPsw2)){
                    System_Util.showSoftInputFromWindow(edt_newPsw2);
                    edt_newPsw2.setSelectAllOnFocus(true);
                    edt_newPsw2.selectAll();
                    Toast.makeText(Gaiaa_UpdatePsw_Activity.this,getString(R.string.gaiaa_updatepsw_txt9),Toast.LENGTH_SHORT).show();
                }
                else{
                    // With no Global.user the tap does nothing, and no toast or request follows.
                    if(Global.user!=null){
                        sPlantClient = sPlantAsyncHttpClient.getInstance();
                        RequestParams params = new RequestParams();
                        // Sends the user id with the trimmed old and new passwords. The
                        // confirmation value is only checked on the device and is not sent.
                        params.put("userId",Global.user.getUserid());
                        params.put("oldPwd",oldPsw);
                        params.put("newPwd",newPsw);
                        sPlantClient.post("/Admin/Apis/UsersChangePWD", params, new sPlantJsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    // A "succeed" of 1 closes the screen and 0 shows the server's
                                    // own "message". Any other value, or a missing field that
                                    // makes getInt or getString throw, shows the generic error
                                    // toast.
                                    if (response.getInt("succeed") == 1) {
                                        Toast.makeText(Gaiaa_UpdatePsw_Activity.this, getString(R.string.gaiaa_updatepsw_txt10), Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                    else if (response.getInt("succeed") == 0) {
                                        String msg=response.getString("message");
                                        Toast.makeText(Gaiaa_UpdatePsw_Activity.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                    else {
                                        Toast.makeText(Gaiaa_UpdatePsw_Activity.this, getString(R.string.gaiaa_updatepsw_txt11), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                catch (Exception e) {
                                    Toast.makeText(Gaiaa_UpdatePsw_Activity.this, getString(R.string.gaiaa_updatepsw_txt11), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                Toast.makeText(Gaiaa_UpdatePsw_Activity.this, getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
}
