/*
 * Offers three ways into the app: a separate account-login screen, a registration screen, or
 * third-party OAuth through WeChat or Weibo using the social-login SDK. The OAuth path runs
 * onClick, then doOauthVerify, then umAuthListener, then getUserInfo, which posts the tokens to
 * the OauthLogin endpoint. getDeviceList then fetches the user's devices, saves the session in the
 * "User" preferences and opens the main screen. Results go into static fields of Global (language,
 * loginType, token, user, deviceList), which later screens read. The shared loadingDialog is shown
 * when OAuth starts, and every failure branch dismisses it; a CloseLogin event on the EventBus
 * finishes this screen.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ModelLevel.DeviceListBean;
import com.galdedex.splant.ModelLevel.User;
import com.galdedex.splant.ModelLevel.event.CloseLogin;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog.LoadingDialog;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_Login_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {
    private ImageButton imgBtn_weiboLogin, imgBtn_wechatLogin, imgBtn_splantLogin;
    private Button btn_register;
    /**
     * Assigned only when an OAuth view is tapped; onActivityResult forwards results to it.
     */
    private UMShareAPI mShareAPI;
    private SHARE_MEDIA platform;
    private sPlantAsyncHttpClient sPlantClient;
    /**
     * Created at the end of onCreate, so every click handler and callback finds it set.
     */
    private LoadingDialog loadingDialog;

    private TextView tv_txt0, tv_txt1, tv_txt2, tv_txt3, tv_txt4, tv_txt5, tv_txt6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_login_activity);
        System_Util.configLanguage(this);

        imgBtn_weiboLogin = (ImageButton) findViewById(R.id.imgBtn_weiboLogin);
        imgBtn_wechatLogin = (ImageButton) findViewById(R.id.imgBtn_wechatLogin);
        imgBtn_splantLogin = (ImageButton) findViewById(R.id.imgBtn_sPlantLogin);

        tv_txt0 = (TextView) findViewById(R.id.tv_txt0);
        tv_txt1 = (TextView) findViewById(R.id.tv_txt1);
        tv_txt2 = (TextView) findViewById(R.id.tv_txt2);
        tv_txt3 = (TextView) findViewById(R.id.tv_txt3);
        tv_txt4 = (TextView) findViewById(R.id.tv_txt4);
        tv_txt5 = (TextView) findViewById(R.id.tv_txt5);
        tv_txt6 = (TextView) findViewById(R.id.tv_txt6);

        btn_register = (Button) findViewById(R.id.btn_register);

        imgBtn_weiboLogin.setOnClickListener(this);
        imgBtn_wechatLogin.setOnClickListener(this);
        imgBtn_splantLogin.setOnClickListener(this);

        tv_txt1.setOnClickListener(this);
        tv_txt2.setOnClickListener(this);
        tv_txt3.setOnClickListener(this);

        tv_txt4.setOnClickListener(this);
        tv_txt5.setOnClickListener(this);
        tv_txt6.setOnClickListener(this);

        btn_register.setOnClickListener(this);

        sPlantClient = sPlantAsyncHttpClient.getInstance();
        // Paired with the unregister in onDestroy; without it onEventMainThread(CloseLogin) is
        // never called.
        EventBus.getDefault().register(this);

        // Must run before hideChineseTxt, which reads the Global.language value set here.
        setLanguage();
        hideChineseTxt();
        loadingDialog = LoadingDialog.createDialog(Gaiaa_Login_Activity.this);
    }

    /**
     * Maps the app's language to the code in Global.language: 1 simplified Chinese, 2 English, 3
     * Italian, 4 French, 5 German, 6 traditional Chinese, 7 Japanese.
     */
    private void setLanguage() {
        String lg = System_Util.getUsedLanguage(Gaiaa_Login_Activity.this);
        // Both Chinese locales give "zh"; the country TW marks traditional Chinese.
        String country = getResources().getConfiguration().locale.getCountry();
        if (lg.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) && !country.equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
            Global.language = 1;
        } else if (lg.equals(Locale.ENGLISH.getLanguage())) {
            Global.language = 2;
        } else if (lg.equals(Locale.ITALIAN.getLanguage())) {
            Global.language = 3;
        } else if (lg.equals(Locale.FRENCH.getLanguage())) {
            Global.language = 4;
        } else if (lg.equals(Locale.GERMAN.getLanguage())) {
            Global.language = 5;
        } else if (lg.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
            Global.language = 6;
        } else if (lg.equals(Locale.JAPANESE.getLanguage())) {
            Global.language = 7;
        } else {
            Global.language = 2;
        }
    }

    /**
     * Runs only for code 2, which includes the fallback. It hides tv_txt0 to tv_txt3 and leaves
     * tv_txt4 to tv_txt6 and the image buttons, whose clicks lead to the same actions.
     */
    private void hideChineseTxt() {
        if (Global.language == 2) {
            tv_txt0.setVisibility(View.INVISIBLE);
            tv_txt1.setVisibility(View.INVISIBLE);
            tv_txt2.setVisibility(View.INVISIBLE);
            tv_txt3.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // An image button and two text views share each branch, so every login choice works from
        // any of the three.
        switch (v.getId()) {
            case R.id.btn_register:
                Intent i = new Intent(this, Gaiaa_Register0_Activity.class);
                startActivity(i);
                break;
            case R.id.tv_txt3: //使用sPlant账号登录
            case R.id.tv_txt6: //使用sPlant账号登录
            case R.id.imgBtn_sPlantLogin: //使用盖亚账号登录
                Intent intent = new Intent(this, Gaiaa_sPlantLogin_Activity.class);
                startActivity(intent);
                break;
            case R.id.tv_txt2://使用微信登录
            case R.id.tv_txt5://使用微信登录
            case R.id.imgBtn_wechatLogin://使用微信登录
                mShareAPI = UMShareAPI.get(this);

                platform = SHARE_MEDIA.WEIXIN;
                // Returns at once; the outcome arrives later on umAuthListener, after the SDK gets
                // the activity result.
                mShareAPI.doOauthVerify(this, platform, umAuthListener);
                // The WeChat branch shows the dialog only when the WeChat app is installed, while
                // the Weibo branch shows it every time; the isShowing check prevents a second show
                // on repeated taps.
                if (mShareAPI.isInstall(this, SHARE_MEDIA.WEIXIN) && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                break;
            case R.id.tv_txt1://使用微博登录
            case R.id.tv_txt4://使用微博登录
            case R.id.imgBtn_weiboLogin: //使用微博登录
                mShareAPI = UMShareAPI.get(this);
                platform = SHARE_MEDIA.SINA;
                mShareAPI.doOauthVerify(this, platform, umAuthListener);

                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the SDK so it can finish authorization and call umAuthListener.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onError and onCancel end the flow by dismissing the dialog. onComplete leaves it showing and
     * continues into getUserInfo with the platform's token map.
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Toast.makeText(getApplicationContext(), R.string.gaiaa_login_authorize_success, Toast.LENGTH_SHORT).show();
            try {
                getUserInfo(platform, data);
            } catch (Exception e) {
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), R.string.gaiaa_login_authorize_fail, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), R.string.gaiaa_login_authorize_cancel, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Turns the OAuth map into the server's request. WeChat sends type "1" and sets loginType 1;
     * Weibo sends type "3" and sets loginType 2.
     */
    private void getUserInfo(SHARE_MEDIA platf, Map<String, String> data) {
        RequestParams params = new RequestParams();
        if (platf == SHARE_MEDIA.WEIXIN) {
            Global.loginType = 1;

            params.put("type", "1");
            params.put("access_token", data.get("access_token"));
            params.put("refresh_token", data.get("refresh_token"));
            params.put("openid", data.get("openid"));
        } else if (platf == SHARE_MEDIA.SINA) {
            Global.loginType = 2;

            params.put("type", "3");
            params.put("access_token", data.get("access_token"));
            params.put("refresh_token", data.get("refresh_token"));
            // Weibo supplies its user id under "uid", which the server receives as "openid".
            params.put("openid", data.get("uid"));
        } else {
            // Any other platform returns without a request.
            return;
        }
        // On succeed == 1 it stores the token and user, then chains to getDeviceList with the
        // dialog still showing. A succeed other than 1, a parse exception or an HTTP failure
        // dismisses the dialog and shows a toast.
        sPlantClient.post("/Admin/Apis/OauthLogin", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int succeed = response.getInt("succeed");
                    if (succeed == 1) {
                        Global.token = response.getString("token");
                        JSONObject userMessage = response.getJSONObject("message");
                        Gson gson = new Gson();
                        // Global.user has to be set before getDeviceList, which reads its user id.
                        Global.user = gson.fromJson(userMessage.toString(), User.class);

                        getDeviceList();
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Toast.makeText(Gaiaa_Login_Activity.this, getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(Gaiaa_Login_Activity.this, getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(Gaiaa_Login_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the user's devices and, only on succeed == 1, finishes login. It saves the session
     * and moves to the main screen.
     */
    private void getDeviceList() {
        RequestParams params = new RequestParams();
        params.put("userId", Global.user.getUserid());

        sPlantClient.post("/Admin/Apis/DevicesList", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Dismissed before anything else, so every outcome of this response clears the
                    // dialog.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (response.getInt("succeed") == 1) {
                        Gson gson = new Gson();
                        DeviceListBean deviceListBean = gson.fromJson(response.toString(), DeviceListBean.class);
                        if (Global.deviceList != null) {
                            Global.deviceList.clear();
                        }
                        // Refills Global.deviceList with the server's devices, replacing any
                        // entries from an earlier login.
                        Global.deviceList.addAll(deviceListBean.getDevicelist());
                        // Adds one extra entry, devid "0" with itemType 0, after the real devices.
                        // The list therefore always ends with it, even when the server returns
                        // none.
                        Device addDevice = new Device();
                        addDevice.setDevid("0");
                        addDevice.setItemType(0);
                        Global.deviceList.add(addDevice);

                        // Persists userId, the login flag, token and loginType under "User"; apply
                        // writes to disk in the background.
                        SharedPreferences sharedPreferences = getSharedPreferences("User", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("userId", Global.user.getUserid());
                        editor.putBoolean("isLogioned", true);
                        editor.putString("token", Global.token);
                        editor.putInt("loginType", Global.loginType);
                        editor.apply();

                        Intent i = new Intent(Gaiaa_Login_Activity.this, Gaiaa_Main_Activity.class);
                        startActivity(i);
                        // Finishing removes this screen from the back stack, so Back on the main
                        // screen does not return here.
                        finish();
                    } else {
                        Toast.makeText(Gaiaa_Login_Activity.this, getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(Gaiaa_Login_Activity.this, getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(Gaiaa_Login_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode,event);
    }

    /**
     * EventBus finds this method by its name and calls it on the UI thread, so any screen can post
     * CloseLogin to close login.
     */
    public void onEventMainThread(CloseLogin closeLogin) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
