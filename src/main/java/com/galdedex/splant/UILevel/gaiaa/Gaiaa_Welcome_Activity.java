/*
 * Startup screen that decides where the app goes first. init checks storage, sets the language,
 * reads the "User" preferences and posts one delayed message to handler. The handler then opens
 * the guide on first launch or the login screen when the user is not logged in; otherwise it
 * starts loading data. Loading runs getUserInfo and then getDeviceList, which fill Global.user and
 * Global.deviceList before goHome opens the main screen, and any failure while fetching the user
 * leads to login. Each navigation method finishes this activity, so back does not return to it.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ModelLevel.DeviceListBean;
import com.galdedex.splant.ModelLevel.User;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 欢迎界面
 */

public class Gaiaa_Welcome_Activity extends Gaiaa_Base_Activity {
    /**
     * Assigned in init and read again in getUserInfo, so init must run before any GO_HOME message
     * is handled.
     */
    private SharedPreferences preferences;

    private static final int GO_HOME=1000;
    private static final int GO_GUIDE=1001;
    private static final int GO_LOGION=1002;
    /**
     * Delay in milliseconds passed to sendEmptyMessageDelayed for every routing message.
     */
    private static final int TIME=500;
    private sPlantAsyncHttpClient sPlantClient;
    /**
     * Created on the main thread with the default constructor, so handleMessage and the screen
     * changes it starts run on the main looper.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case GO_HOME:
                    getUserInfo();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
                case GO_LOGION:
                    goLogin();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_welcom_activity);
        init();
    }

    //系统启动条件判断：判断是否存在sd卡以及剩余空间是否足够
    private void startConditionJudgment(){
        //如果不存在sd卡，退出
        if(!System_Util.ExistSDCard()){
            Toast.makeText(Gaiaa_Welcome_Activity.this,getString(R.string.system_nosdcard),Toast.LENGTH_LONG).show();
            finish();
        }
        else{
            //判断使用的磁盘空间
            long size = System_Util.getSDFreeSize();
            // Free space under 30 from getSDFreeSize ends startup with a warning toast.
            if (size < 30) {
                Toast.makeText(Gaiaa_Welcome_Activity.this, getString(R.string.system_sdcard_freesize_warning),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * 文字语言初始化
     */
    private void setLanguage(){
        // Maps the device language to Global.language 1 to 7. Any language not listed falls back
        // to 2, the same value as English. Both Chinese locales give "zh"; the country TW marks
        // traditional Chinese.
        String lg = System_Util.getUsedLanguage(Gaiaa_Welcome_Activity.this);
        String country = getResources().getConfiguration().locale.getCountry();
        // Only the country TW counts as traditional here: zh with country HK or SG fails the TW
        // test and gets 1, while zh with TW skips this branch and reaches the value 6 below.
        if(lg.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) && !country.equals(Locale.TRADITIONAL_CHINESE.getCountry())){
            Global.language=1;
        }
        else if(lg.equals(Locale.ENGLISH.getLanguage())){
            Global.language=2;
        }
        else if(lg.equals(Locale.ITALIAN.getLanguage())){
            Global.language=3;
        }
        else if(lg.equals(Locale.FRENCH.getLanguage())){
            Global.language=4;
        }
        else if(lg.equals(Locale.GERMAN.getLanguage())){
            Global.language=5;
        }
        else if(lg.equals(Locale.TRADITIONAL_CHINESE.getLanguage())){
            Global.language=6;
        }
        else if(lg.equals(Locale.JAPANESE.getLanguage())){
            Global.language=7;
        }
        else{
            Global.language=2;
        }
    }

    //系统启动前的准备工作
    private void init(){
        // startConditionJudgment may call finish; the isFinishing check then stops init, so no
        // routing message is posted and no next screen opens.
        startConditionJudgment();
        if (isFinishing()) {
            return;
        }
        System_Util.configLanguage(Gaiaa_Welcome_Activity.this);
        setLanguage();
        preferences = getSharedPreferences("User", MODE_PRIVATE);
        // The default of true makes a missing key mean first launch, and the login flag defaults
        // to false.
        boolean isFirstIn=preferences.getBoolean("isFirstIn", true);
        Global.isLogined=preferences.getBoolean("isLogioned",false);
        if(!isFirstIn){
            if(Global.isLogined){
                handler.sendEmptyMessageDelayed(GO_HOME, TIME);
            }
            else{
                handler.sendEmptyMessageDelayed(GO_LOGION, TIME);
            }
        }else{
            handler.sendEmptyMessageDelayed(GO_GUIDE, TIME);
            // The flag is cleared as soon as the guide is scheduled, so later starts skip the
            // guide even if the user leaves it early. apply writes the change in the background.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isFirstIn", false);
            editor.apply();
        }
    }

    private void getUserInfo(){
        // The defaults 0 and "" make missing stored values fail the check below, which sends the
        // user to login without a network call.
        int userId = preferences.getInt("userId", 0);//用户id
        Global.token = preferences.getString("token", ""); //获取token
        Global.loginType = preferences.getInt("loginType", 0);//获取当前登陆方式

        if (userId<=0 || Global.token.equals("")) {
            goLogin();
        }
        else {
            // Kept in the field so getDeviceList can reuse the client and onKeyDown can cancel its
            // requests.
            sPlantClient = sPlantAsyncHttpClient.getInstance();
            RequestParams params = new RequestParams();
            params.put("userId", userId);
            sPlantClient.post("/Admin/Apis/UsersPersonalInfo", params, new sPlantJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Only a "succeed" of 1 with a parsable "userInfo" object fills
                        // Global.user. Every other reply, a missing field or a Gson parse error
                        // ends with the failure toast and goLogin.
                        if (response.getInt("succeed") == 1) {
                            JSONObject userInfoJObj = response.getJSONObject("userInfo");
                            Gson gson = new Gson();
                            Global.user = gson.fromJson(userInfoJObj.toString(), User.class);
                            if (Global.user != null) {

                                // Runs only after Global.user is set, because getDeviceList reads
                                // the user id from it.
                                getDeviceList();
                            }
                            else {
                                Toast.makeText(Gaiaa_Welcome_Activity.this,
                                        getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                                goLogin();
                            }
                        } else {
                            Toast.makeText(Gaiaa_Welcome_Activity.this,
                                    getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                            goLogin();
                        }
                    }
                    catch (Exception e) {
                        Toast.makeText(Gaiaa_Welcome_Activity.this,
                                getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                        goLogin();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(Gaiaa_Welcome_Activity.this,
                            getString(R.string.gaiaa_login_failure), Toast.LENGTH_SHORT).show();
                    goLogin();
                }
            });
        }
    }

    /**
     * Needs sPlantClient and Global.user, both set by getUserInfo just before this call.
     */
    private void getDeviceList() {
        RequestParams params = new RequestParams();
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
                            // The rebuilt list holds the server's devices followed by one extra
                            // entry with devid "0" and itemType 0. For example, 3 devices from the
                            // server give 4 entries, the last being that added entry.
                            Global.deviceList.addAll(deviceListBean.getDevicelist());
                            //添加一个设备，标志新设备绑定
                            Device addDevice = new Device();
                            addDevice.setDevid("0");
                            addDevice.setItemType(0);
                            Global.deviceList.add(addDevice);
                        }
                        // The main screen opens whenever "succeed" is 1, even if Gson returned
                        // null and the list was left as it was.
                        goHome();
                    }
                    else {
                        // On any other "succeed" value, an exception or a request failure, only a
                        // toast is shown, and this screen stays open without moving on.
                        Toast.makeText(Gaiaa_Welcome_Activity.this,
                                getString(R.string.gaiaa_getdata_txt0), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(Gaiaa_Welcome_Activity.this,
                            getString(R.string.gaiaa_getdata_txt0), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Gaiaa_Welcome_Activity.this,
                        getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * goHome, goLogin and goGuide each start their screen and then finish this one.
     */
    private void goHome(){
        Intent i=new Intent(Gaiaa_Welcome_Activity.this,Gaiaa_Main_Activity.class);
        startActivity(i);
        finish();
    }

    private void goLogin(){
        Intent i=new Intent(Gaiaa_Welcome_Activity.this,Gaiaa_Login_Activity.class);
        startActivity(i);
        finish();
    }

    private void goGuide(){
        Intent i=new Intent(Gaiaa_Welcome_Activity.this,Gaiaa_Guide_Activity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        // A routing message still queued must not open the next screen after the user has left.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, which leaves the app, cancels all requests on the shared client, interrupting ones
        // already running; other keys leave the loading to go on.
        if (keyCode == KeyEvent.KEYCODE_BACK && sPlantClient != null) {
            sPlantClient.cancelAllRequests(true);
        }
        return super.onKeyDown(keyCode, event);
    }
}
