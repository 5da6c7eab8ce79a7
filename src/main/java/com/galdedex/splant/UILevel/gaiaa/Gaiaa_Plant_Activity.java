/*
 * Shows one plant's detail screen. It fetches the plant's record from the server over HTTP, then
 * talks to the plant's device over UDP to fill in ambient temperature and humidity, soil moisture
 * and soil nutrient, and lets the user switch watering and humidifying on or off. The steps run as
 * a chain: the HTTP reply triggers the ambient request, and the ambient reply triggers the soil
 * request. Accepted device packets arrive on a receive thread and reach the main thread as handler
 * messages. The command awaiting a reply is kept in sendOrderBytes; a Timer resends it, reports
 * when no answer comes and drops it, and a matching reply clears it. Warnings raised along the way
 * are counted and posted on EventBus when the user leaves.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.UDPClient;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.PlantDetailBean;
import com.galdedex.splant.ModelLevel.event.PostRodWarnning;
import com.galdedex.splant.ProtocolLevel.CRC16;
import com.galdedex.splant.ProtocolLevel.sPlantCProtocol;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog.LoadingDialog;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_DataType_Util;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Dimen_Util;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.Utils.sPlantUitl;
import com.galdedex.splant.UILevel.widget.CustomSeekBar;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the water, humidify and back buttons and for the four warning
 * boxes, dispatching on view id in onClick.
 */
public class Gaiaa_Plant_Activity extends Gaiaa_Base_Activity implements View.OnClickListener{
    private Button btn_water;   //是否浇水
    private Button btn_addHum;  //是否加湿
    private Button btn_goBack;

    private TextView tv_ambTemp;//环境温度
    private TextView tv_ambHum;//环境湿度
    private TextView tv_plantNameen;//植物名称,英文
    private TextView tv_plantName;//植物名称,中文
    private TextView tv_soilHumTxt;//土壤湿度文字提示
    private TextView tv_warningThirsty;//口渴了警告内容
    private TextView tv_warningChangePlant;//换株种植警告内容
    private TextView tv_warningRod;//预警内容
    private TextView tv_warnningSuppNutrition;//补充营养警告内容

    private LinearLayout ll_warningThirsty; //口渴了警告
    private LinearLayout ll_warningChangePlant;  //换株种植警告
    private LinearLayout ll_warningRod; //预警警告框
    private LinearLayout ll_warnningSuppNutrition;  //补充营养警告框

    private CustomSeekBar cSkBar_ambTemp;//环境温度进度
    private CustomSeekBar cSkBar_ambHum; //环境湿度进度
    private ProgressBar pro_plantProgress;  //植物管理进度条
    private CircleImageView img_plantImg;   //植物图片

    private ImageView img_soilNutrient0;  //土壤营养
    private ImageView img_soilNutrient1;  //土壤营养1
    private ImageView img_soilNutrient2; //土壤营养2
    private ImageView img_soilNutrient3;  //土壤营养3
    private ImageView img_soilNutrient4;  //土壤营养4
    private ImageView img_soilHumidity0;  //土壤湿度0
    private ImageView img_soilHumidity1;  //土壤湿度1
    private ImageView img_soilHumidity2; //土壤湿度2
    private ImageView img_soilHumidity3;  //土壤湿度3
    private ImageView img_soilHumidity4;  //土壤湿度4

    private FrameLayout fl_bg;//背景

    private LoadingDialog loadingDialog;//加载动画

    /**
     * Carried back unchanged in the PostRodWarnning event; getStringExtra yields null when the
     * extra is absent, which replaces this empty default.
     */
    private String fragmentTag="";
    private sPlantAsyncHttpClient sPlantClient; //访问服务器
    /**
     * Zero, the default when the extra is missing, makes init skip both the server request and the
     * UDP link, leaving only a tinted screen.
     */
    private int devplantId; //设备植物ID
    /**
     * Null until the server reply parses; soil replies are ignored while it is null because they
     * compare against its moisture limit.
     */
    private PlantDetailBean.PlantDetail plantDetail;
    private boolean waterState=false;   //浇水状态
    /**
     * Set true only when a soil reply carries a non-positive moisture or nutrient value, and never
     * cleared here; it is reported on exit.
     */
    private boolean warningRod;  //是否警告 true：是
    /**
     * One is added for each server flag (nutrient, change plant) and one for each low-moisture
     * soil reply; a failed or rejected reminder post resets it to 0.
     */
    private int unWarningRodCount;  //未警告次数
    private int eventCode; //自定义事件代码
    /**
     * Passed to the protocol to pick this plant's values out of a soil reply, and passed back in
     * the exit event.
     */
    private int postion;  //在集合中位置

    /**
     * Handler codes for auto-hiding each warning box, kept distinct from the communication codes 0
     * to 3 that handleRecvMsg also dispatches on.
     */
    private final int WARNNING_THIRSTY=10,WARNNING_CHANGEPLANT=11,WARNNING_SUPPNUTR=12,WARNNING_ROD=13;//隐藏警示框的消息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before init(), which colours and shows them. An exception from init()
        // leaves the screen partly filled in and says the request failed.
        setContentView(R.layout.gaiaa_plant_activity);
        System_Util.configLanguage(this);
        btn_goBack=(Button)findViewById(R.id.btn_goBack);
        tv_plantNameen=(TextView)findViewById(R.id.tv_plantNameen);
        tv_plantName=(TextView)findViewById(R.id.tv_plantName);
        pro_plantProgress=(ProgressBar)findViewById(R.id.pro_plantProgress);
        img_plantImg=(CircleImageView)findViewById(R.id.cImg_plantImg);
        btn_water=(Button)findViewById(R.id.btn_water);
        fl_bg=(FrameLayout)findViewById(R.id.fl_bg);
        btn_addHum=(Button)findViewById(R.id.btn_addHum);
        img_soilNutrient0=(ImageView)findViewById(R.id.img_soilNutrient0);
        img_soilNutrient1=(ImageView)findViewById(R.id.img_soilNutrient1);
        img_soilNutrient2=(ImageView)findViewById(R.id.img_soilNutrient2);
        img_soilNutrient3=(ImageView) findViewById(R.id.img_soilNutrient3);
        img_soilNutrient4=(ImageView) findViewById(R.id.img_soilNutrient4);
        img_soilHumidity0=(ImageView) findViewById(R.id.img_soilHumidity0);
        img_soilHumidity1=(ImageView) findViewById(R.id.img_soilHumidity1);
        img_soilHumidity2=(ImageView)findViewById(R.id.img_soilHumidity2);
        img_soilHumidity3=(ImageView)findViewById(R.id.img_soilHumidity3);
        img_soilHumidity4=(ImageView)findViewById(R.id.img_soilHumidity4);
        ll_warningThirsty=(LinearLayout)findViewById(R.id.ll_warningThirsty);
        tv_warningThirsty=(TextView)findViewById(R.id.tv_warningThirsty);
        ll_warningChangePlant=(LinearLayout)findViewById(R.id.ll_warningChangePlant);
        tv_warningChangePlant=(TextView)findViewById(R.id.tv_warningChangePlant);
        ll_warningRod=(LinearLayout)findViewById(R.id.ll_warningRod);
        tv_warningRod=(TextView)findViewById(R.id.tv_warningRod);
        ll_warnningSuppNutrition=(LinearLayout)findViewById(R.id.ll_warnningSuppNutrition);
        tv_warnningSuppNutrition=(TextView)findViewById(R.id.tv_warnningSuppNutrition);

        cSkBar_ambTemp=(CustomSeekBar)findViewById(R.id.cSkBar_ambTemp);
        cSkBar_ambTemp.setBackgroupWidth(System_Dimen_Util.dip2px(this,3.0F));
        tv_ambTemp=(TextView)findViewById(R.id.tv_ambTemp);
        cSkBar_ambHum=(CustomSeekBar)findViewById(R.id.cSkBar_ambHum);
        cSkBar_ambHum.setProgressColor(Color.parseColor("#fb9886"));
        cSkBar_ambHum.setBackgroupWidth(System_Dimen_Util.dip2px(this,3.0F));
        tv_ambHum=(TextView)findViewById(R.id.tv_ambHum);
        tv_soilHumTxt=(TextView)findViewById(R.id.tv_soilHumTxt);

        btn_goBack.setOnClickListener(this);
        btn_water.setOnClickListener(this);
        btn_addHum.setOnClickListener(this);
        ll_warningThirsty.setOnClickListener(this);
        ll_warningChangePlant.setOnClickListener(this);
        ll_warningRod.setOnClickListener(this);
        ll_warnningSuppNutrition.setOnClickListener(this);
        try{
            init();
        }catch (Exception e){
            if(loadingDialog!=null)
                loadingDialog.dismiss();
            Toast.makeText(this,getString(R.string.system_request_error),Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Reads the launch extras, tints the screen by plant type and, for a nonzero devplantId,
     * starts the UDP link and requests the plant record. The device is queried only after that
     * record arrives.
     */
    private void init(){
        devplantId=getIntent().getIntExtra("devplantId",0); //植物ID
        int plantType=getIntent().getIntExtra("type",0); //植物类型
        int deviceType=getIntent().getIntExtra("deviceType",0);  //设备类型
        postion=getIntent().getIntExtra("postion",0);  //在集合中位置
        // The key is spelled as it stands; -1 when absent. The value is only carried into the exit
        // event.
        eventCode=getIntent().getIntExtra("eventConde",-1);
        fragmentTag=getIntent().getStringExtra("fragmentTag");  //原配置状态界面tag

        // plantType selects a colour resource through sPlantUitl.getBgColor; the same colour goes
        // to the background and to all four warning texts.
        int bgColor=getResources().getColor(sPlantUitl.getBgColor(plantType));
        tv_warningThirsty.setTextColor(bgColor);
        tv_warningChangePlant.setTextColor(bgColor);
        tv_warningRod.setTextColor(bgColor);
        tv_warnningSuppNutrition.setTextColor(bgColor);

        fl_bg.setBackgroundColor(bgColor);
        protocol=sPlantCProtocol.getInstance();
        if(devplantId!=0){
            // Only deviceType 1 makes the humidify button visible; for other types it keeps its
            // layout visibility.
            if(deviceType==1){
                btn_addHum.setVisibility(View.VISIBLE);
            }
            // The dialog stays up until a soil reply arrives or something fails; those paths
            // dismiss it.
            loadingDialog=LoadingDialog.createDialog(this);
            loadingDialog.show();
            RequestParams params=new RequestParams();
            params.put("devplantId",devplantId);
            sPlantClient=sPlantAsyncHttpClient.getInstance();
            // CommThread creates udpClient on its own thread; a send that runs before that throws,
            // and SendDatasThread reports it as message 0.
            createUdpComm();    //创建通信
            sPlantClient.post("/Admin/Apis/PlantDetail", params, new sPlantJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A succeed value of 1 marks a good reply, and Gson then maps the whole
                        // JSON object onto PlantDetailBean.
                        if (response.getInt("succeed") == 1) {
                            Gson gson = new Gson();
                            PlantDetailBean plantDetailBean = gson.fromJson(response.toString(), PlantDetailBean.class);
                            plantDetail = plantDetailBean.getPlantDetail();
                            if (plantDetail != null) {
                                pro_plantProgress.setProgress(plantDetail.getKeepschedule());
                                tv_plantNameen.setText(plantDetail.getPlantnameen());
                                tv_plantName.setText(plantDetail.getPlantname());
                                Glide.with(Gaiaa_Plant_Activity.this).load(plantDetail.getPlantimage()).dontAnimate().placeholder(R.mipmap.gaiaa_splant_ic_logo).into(img_plantImg);

                                // Each server flag shows its box, schedules its auto-hide after
                                // delayedTime (10 s) and adds one to unWarningRodCount.
                                if (plantDetail.getIsnutrient()) {
                                    ll_warnningSuppNutrition.setVisibility(View.VISIBLE);
                                    tv_warnningSuppNutrition.setText(getString(R.string.gaiaa_plant_txt8));
                                    handler.sendEmptyMessageDelayed(WARNNING_SUPPNUTR, delayedTime);//补充营养
                                    unWarningRodCount++;}
                                if (plantDetail.getIschangeplant()) {
                                    ll_warningChangePlant.setVisibility(View.VISIBLE);
                                    tv_warningChangePlant.setText(getString(R.string.gaiaa_plant_txt9));
                                    handler.sendEmptyMessageDelayed(WARNNING_CHANGEPLANT, delayedTime);//换株种植
                                    unWarningRodCount++;
                                }
                                // The soil step later needs plantDetail's moisture limit, and the
                                // device chain starts only here, after plantDetail is set.
                                getDeviceData();    //获取设备环境数据
                            }
                        } else {
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    Toast.makeText(Gaiaa_Plant_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /******************************************** 接口请求 *******************************************/
    /**
     * 启动发送数据线程
     */
    private void sendDatas(byte[] datas){
        try{
            SendDatasThread sendDatasThread=new SendDatasThread(datas);
            sendDatasThread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 通信基本判断、分类、转发
     */
    private void handleRecvBytes(byte[]recvBytes){
        Log.i("CommData", System_DataType_Util.bytesToHexString(recvBytes," "));

        // Replies of exactly 5 bytes are server status replies. They skip the CRC check, and the
        // state read from offset 1 goes out as message 2.
        if(recvBytes.length==5){    //系统返回数据
            int state= System_DataType_Util.byteToInt(recvBytes,1);
            handler.obtainMessage(2,state).sendToTarget();
        }else{
            // Longer packets must pass CRC16, start with 0xAA and be over 20 bytes, since
            // handleRecvMsg reads the command code at index 19 and data from index 22. Anything
            // else is dropped without a message.
            if (CRC16.checkCRC(recvBytes)) {
                if(recvBytes[0]==(byte)0xAA&&recvBytes.length>20){   //设备数据
                    handler.obtainMessage(3,recvBytes).sendToTarget();
                }
            }
        }
    }

    /**
     * The first step of the device chain marks the ambient request as pending so the timer can
     * resend it. sendCount isn't reset here; timer ticks with nothing pending keep it at 0
     * beforehand.
     */
    private void getDeviceData(){   //获取设备环境数据
        sendOrderBytes =protocol.getAmbParas();
        sendDatas(sendOrderBytes);
    }

    //通信处理
    private byte[] sendOrderBytes;    //当前发送指令
    /**
     * Set only after a send that didn't throw; the timer measures the reply timeout from it.
     */
    private long sendTime;  //发送时间
    /**
     * Counts sends of the current command; it is reset to 0 before a new command and by timer
     * ticks that find the budget used or nothing pending.
     */
    private int sendCount;   //发送次数
    private CommTimerTask commTimerTask;    //定时
    private Timer commTimer;
    private UDPClient udpClient;    //UDP
    private CommThread commThread;  //接收数据发送消息
    private sPlantCProtocol protocol;   //协议
    /**
     * RESEND_INV is both the timer period and the reply timeout in ms, and RESEND_COUNT caps sends
     * per command. Trace: a send makes sendCount 1; the first tick at least 2000 ms later resends
     * it (1 < 2), giving 2; the next expired tick finds 2, posts message 1 and drops the command.
     * A silent device therefore gets two sends and then a no-answer toast.
     */
    private final int RESEND_INV=2000,RESEND_COUNT=2;  //超时时间、重发次数

    private class SendDatasThread extends Thread{   //发送数据
        private byte[]sendDatas;
        public SendDatasThread(byte[]sendDatas){
            this.sendDatas=sendDatas;
        }
        @Override
        public void run() {
            try {
                // The host is read from the system property splant.udp.host on every send, falling
                // back to the built-in default; the port is always 5012.
                udpClient.send(System.getProperty("splant.udp.host", "203.0.113.10"), 5012, sendDatas);
                // A send that throws skips these lines, so it neither restarts the timeout nor
                // counts toward RESEND_COUNT.
                sendTime = System.currentTimeMillis();
                sendCount++;
                Log.i("CommData", System_DataType_Util.bytesToHexString(sendDatas," "));
            }catch (Exception e){
                // Message 0 shows the network toast and closes the dialog, and clearing
                // sendOrderBytes keeps the timer from resending or reporting no answer.
                handler.sendEmptyMessage(0);
                sendOrderBytes=null;
            }
        }
    }

    private class CommThread extends Thread{    //接收数据
        @Override
        public void run() {
            try{
                // The socket is created once, here, and shared with SendDatasThread through
                // udpClient.
                if (udpClient == null) {
                    udpClient = new UDPClient();
                    udpClient.setSoTimeout(0);
                }
            }catch (Exception e){
                // If the socket can't be set up, the thread ends and no replies are received for
                // this screen.
                return;
            }
            // The loop ends when the screen is destroyed: onDestroy closes the socket, which ends the
            // blocking receive. Any other failed receive is ignored and the next receive starts right
            // away. Parsing runs on this thread, so every UI change goes through handler messages.
            while (!isDestroyed()){
                try {
                    byte[]recvBytes=udpClient.receive();
                    handleRecvBytes(recvBytes);
                }catch (Exception e){

                }
            }
            // Runs once isDestroyed() has turned true and the loop has exited.
            udpClient.close();
        }
    }

    /**
     * Checks every RESEND_INV on the Timer thread whether the pending command has timed out, and
     * either resends it or gives up on it.
     */
    private class CommTimerTask extends TimerTask {
        public CommTimerTask() {
            super();
        }
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // Nothing happens until RESEND_INV has passed since the last good send.
            if (now - sendTime >= RESEND_INV) {
                // A pending command with budget left is sent again; sendDatas then bumps sendCount
                // and sendTime.
                if (sendOrderBytes != null && sendCount < RESEND_COUNT) {
                    sendDatas(sendOrderBytes);
                } else {
                    // Out of budget or nothing pending: the count is reset, and only a
                    // still-pending command is reported as unanswered (message 1) before being
                    // dropped.
                    sendCount = 0;
                    if (handler != null && sendOrderBytes != null) {
                        handler.sendEmptyMessage(1);
                    }
                    sendOrderBytes = null;
                }
            }
        }
    }

    private void createUdpComm(){
        commThread=new CommThread();
        commThread.start();
        commTimerTask = new CommTimerTask();
        // The Timer is started once per init with devplantId != 0 and cancelled in onDestroy.
        commTimer = new Timer();
        // The first tick comes after 50 ms; since sendTime starts at 0 and nothing is pending yet,
        // that tick just resets sendCount to 0.
        commTimer.schedule(commTimerTask, 50, RESEND_INV);
    }

    /******************************************** handle *******************************************/
    @SuppressLint("HandlerLeak")
    private Handler handler= new Handler() {//处理消息（主线程）

        @Override
        public void handleMessage(Message msg) {
            // Any exception in handleRecvMsg, such as a device packet too short for the indices
            // read there, is swallowed and leaves the screen unchanged for that message.
            try {
                handleRecvMsg(msg);
            }catch (Exception e){
            }
        }
    };

    /**
     * Clearing the pending command stops further resends and a later no-answer toast for it.
     */
    private void deviceOffLine(){
        sendOrderBytes=null;
        Toast.makeText(Gaiaa_Plant_Activity.this,getString(R.string.gaiaa_device_offline_txt),Toast.LENGTH_SHORT).show();
        if(loadingDialog!=null)
            loadingDialog.dismiss();
    }

    /**
     * Delay in ms before each shown warning box is hidden by its WARNNING_ message.
     */
    private int delayedTime=10*1000;//10秒隐藏提示框

    /**
     * Dispatches by message code: 0 = a send failed, 1 = no reply after the resends, 2 = server
     * status from a 5-byte reply, 3 = device packet, 10 to 13 = auto-hide one warning box.
     */
    private void handleRecvMsg(Message msg) {
        int what=msg.what;
        if(what==0){
            if(loadingDialog!=null)
                loadingDialog.dismiss();
            Toast.makeText(Gaiaa_Plant_Activity.this,getString(R.string.gaiaa_network_error_txt),Toast.LENGTH_SHORT).show();
        }else if(what==1){
            Toast.makeText(Gaiaa_Plant_Activity.this,getString(R.string.gaiaa_devicenoanswer_txt),Toast.LENGTH_SHORT).show();
            if(loadingDialog!=null)
                loadingDialog.dismiss();
        }else if(what==2){  //系统处理
            // msg.obj holds the boxed int that handleRecvBytes read from offset 1.
            int state=(int)msg.obj;
            if(state==sPlantCProtocol.UNFIND_USER){  //未找到用户
                sendOrderBytes=null;
                Toast.makeText(Gaiaa_Plant_Activity.this,getString(R.string.gaiaa_unfinduser_txt),Toast.LENGTH_SHORT).show();
            }else if(state==sPlantCProtocol.DEVICE_OFFLINE){  //设备未登录
                deviceOffLine();
            }else if(state==sPlantCProtocol.DEVICE_BUSY){   //设备忙
                Toast.makeText(getApplicationContext(),getString(R.string.gaiaa_device_busy_txt),Toast.LENGTH_SHORT).show();
            }
        }else if(what==3){  //设备返回数据
            byte[]recvBytes=(byte[])msg.obj;
            // Byte 19 holds the reply's command code and byte 22 its first data byte. Codes 23, 3
            // and 4 count as answers and clear the pending command; code 2 replaces it.
            if(recvBytes[19]==23){  //浇水状态
                sendOrderBytes=null;
                // The label follows the state the device reports, not the click, so waterState
                // changes only when the device confirms.
                if(recvBytes[22]==1){   //正在浇水
                    waterState=true;
                    btn_water.setText(getString(R.string.gaiaa_plant_txt11));
                }else{
                    waterState=false;
                    btn_water.setText(getString(R.string.gaiaa_plant_txt7));
                }
            }else if(recvBytes[19]==3){ //加湿状态
                sendOrderBytes=null;
                // Any nonzero value counts as spraying; curSprayState then decides which command
                // the next tap sends.
                int sprayState=recvBytes[22];
                if(sprayState==0){  //未加湿
                    curSprayState = false;
                    btn_addHum.setText(getString(R.string.gaiaa_plant_txt4));
                    btn_addHum.setBackgroundResource(R.mipmap.gaiaa_plant_btn_addhum);
                }else{  //正在加湿
                    curSprayState = true;
                    btn_addHum.setText(getString(R.string.gaiaa_plant_txt12));
                    btn_addHum.setBackgroundResource(R.mipmap.gaiaa_plant_btn_addhuming);
                }
            }else if(recvBytes[19]==4){ //土壤参数
                sendOrderBytes=null;
                // The pending command is cleared before this check, so a soil reply that comes
                // before plantDetail stops resends but leaves the dialog up.
                if(plantDetail==null) return;   //植物详细信息为null，直接返回
                int soilHumidity=protocol.getSoilmoisture(recvBytes,postion); //土壤湿度
                int soilnNutrient=protocol.getSoilnutrient(recvBytes,postion);    //土壤养分
                // Both readings must be positive; zero or less counts as bad data and shows the
                // rod warning instead of icons.
                if(soilHumidity>0&&soilnNutrient>0){ //数据正确
                    // Readings below the plant's max moisture are shown as low; equal counts as
                    // enough. The value lights one icon per unit from icon 0. For example, 3 below
                    // a max of 4 turns icons 0 to 2 to the warning image, counting 3 down to 0;
                    // values above 5 still light just five.
                    if(soilHumidity<plantDetail.getMaxmoisture()){  //湿度不够
                        if(soilHumidity>0){
                            img_soilHumidity0.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_warning);
                            soilHumidity--;
                        }
                        if(soilHumidity>0){
                            img_soilHumidity1.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_warning);
                            soilHumidity--;
                        }
                        if(soilHumidity>0){
                            img_soilHumidity2.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_warning);
                            soilHumidity--;
                        }
                        if(soilHumidity>0){
                            img_soilHumidity3.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_warning);
                            soilHumidity--;
                        }
                        if(soilHumidity>0)
                            img_soilHumidity4.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_warning);
                        tv_soilHumTxt.setTextColor(Color.parseColor("#f8d44c"));
                        // Each low reading adds one to unWarningRodCount, whether or not the
                        // thirsty box is shown.
                        unWarningRodCount++;
                        // getIsmoisture gates both the thirsty box and the server reminder. An
                        // exception from the reminder call is ignored so the nutrient icons below
                        // still update.
                        if(plantDetail.getIsmoisture()){
                            ll_warningThirsty.setVisibility(View.VISIBLE);
                            tv_warningThirsty.setText(getString(R.string.gaiaa_plant_txt14));
                            handler.sendEmptyMessageDelayed(WARNNING_THIRSTY,delayedTime);//口渴了
                            try {
                                updateWarningShowTime();
                            }catch (Exception e){

                            }
                        }
                    }else{  //湿度足够
                        // Enough moisture hides the thirsty box at once, before its auto-hide
                        // fires.
                        ll_warningThirsty.setVisibility(View.GONE);
                        if(soilHumidity>0){
                            img_soilHumidity0.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                            soilHumidity--;
                        }
                        if(soilHumidity>0){
                            img_soilHumidity1.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                            soilHumidity--;
                        }
                        if(soilHumidity>0){
                            img_soilHumidity2.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                            soilHumidity--;
                        }
                        if(soilHumidity>0){
                            img_soilHumidity3.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                            soilHumidity--;
                        }
                        if(soilHumidity>0)
                            img_soilHumidity4.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                        tv_soilHumTxt.setTextColor(Color.parseColor("#49c3b1"));
                    }
                    // Nutrient uses the same count-down fill, always with the normal image,
                    // whatever the moisture result.
                    if(soilnNutrient>0){
                        img_soilNutrient0.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                        soilnNutrient--;
                    }
                    if(soilnNutrient>0){
                        img_soilNutrient1.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                        soilnNutrient--;
                    }
                    if(soilnNutrient>0){
                        img_soilNutrient2.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                        soilnNutrient --;
                    }
                    if(soilnNutrient>0){
                        img_soilNutrient3.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                        soilnNutrient--;
                    }
                    if(soilnNutrient>0)
                        img_soilNutrient4.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                }else{  //数据无效
                    // The rod box isn't scheduled for auto-hide here; it stays until tapped, and
                    // warningRod is reported on exit.
                    ll_warningRod.setVisibility(View.VISIBLE);
                    tv_warningRod.setText(getString(R.string.gaiaa_plant_txt18));
                    warningRod=true;
                }
                // A soil reply ends the loading chain whether its data was valid or not.
                if(loadingDialog!=null)
                    loadingDialog.dismiss();
            }else if(recvBytes[19]==2){ //环境数据
                // Humidity is byte 28 and temperature byte 30, both signed Java bytes. Temperature
                // is taken as unsigned and capped: a byte of -56 becomes 200 and then 50, while 22
                // stays 22.
                int ambHum=recvBytes[28],ambTemp=recvBytes[30];
                if(ambTemp<0)
                    ambTemp+=256;
                if(ambTemp>50)
                    ambTemp=50;
                // The bar is offset by 15, so 22 °C gives progress 37 and the cap of 50 gives 65.
                int progress=ambTemp+15;
                cSkBar_ambTemp.setProgress(progress);
                tv_ambTemp.setText(String.valueOf(ambTemp)+"°C");
                cSkBar_ambHum.setProgress(ambHum);
                tv_ambHum.setText(String.valueOf(ambHum)+"%");
                // The ambient reply doesn't end the chain: it replaces the pending command with
                // the soil request and resets sendCount, giving that request its full resend
                // budget.
                sendOrderBytes=protocol.getSoilParas();
                sendCount=0;
                sendDatas(sendOrderBytes);
            }
        }else if(what==WARNNING_THIRSTY){//口渴十秒后
            ll_warningThirsty.setVisibility(View.GONE);
        }else if(what==WARNNING_CHANGEPLANT){
            ll_warningChangePlant.setVisibility(View.GONE);
        }else if(what==WARNNING_ROD){
            ll_warningRod.setVisibility(View.GONE);
        }else if(what==WARNNING_SUPPNUTR){
            ll_warnningSuppNutrition.setVisibility(View.GONE);
        }
    }

    /**
     * Posts type 1 with the plant and user ids to the reminder endpoint. A network failure, a
     * non-1 succeed or an unreadable reply zeroes unWarningRodCount, so the exit event then
     * reports no unacknowledged warnings.
     */
    private void updateWarningShowTime(){   //口渴提醒后通知服务器
        RequestParams params=new RequestParams();
        params.put("type","1");
        params.put("devplantId",devplantId);
        params.put("userId", Global.user.getUserid());
        sPlantClient.post("/Admin/Apis/setRemind", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    if(response.getInt("succeed")!=1){
                        unWarningRodCount=0;
                    }
                }catch (JSONException e){
                    unWarningRodCount=0;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                unWarningRodCount=0;
            }
        });
    }
    /******************************************** onclick&back *******************************************/
    private boolean curSprayState = false;  //当前加湿状态
    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.btn_goBack:
                // The warning state is posted before finish() so listeners get it from this
                // screen; onKeyDown posts the same event for the hardware back key.
                EventBus.getDefault().post(new PostRodWarnning(warningRod,unWarningRodCount,postion,eventCode,fragmentTag));
                finish();
                break;
            case R.id.btn_addHum:
                // A fresh command gets a full resend budget; the label changes only when the
                // device's reply arrives.
                sendCount=0;
                if(curSprayState){
                    sendOrderBytes =protocol.setSpray(0);
                }else{
                    sendOrderBytes =protocol.setSpray(1);
                }
                sendDatas(sendOrderBytes);
                break;
            case R.id.btn_water:
                // Same toggle as spraying, driven by waterState, which only the code-23 reply
                // updates.
                sendCount=0;
                if(waterState){
                    sendOrderBytes =protocol.setWaterState(0);
                }else{
                    sendOrderBytes =protocol.setWaterState(1);
                }
                sendDatas(sendOrderBytes);
                break;
            case R.id.ll_warningChangePlant:
                ll_warningChangePlant.setVisibility(View.GONE);
                break;
            case R.id.ll_warningRod:
                ll_warningRod.setVisibility(View.GONE);
                break;
            case R.id.ll_warningThirsty:
                ll_warningThirsty.setVisibility(View.GONE);
                break;
            case R.id.ll_warnningSuppNutrition:
                ll_warnningSuppNutrition.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Posts the same event as the back button, then lets the default handling finish the
        // screen.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            EventBus.getDefault().post(new PostRodWarnning(warningRod,unWarningRodCount,postion,eventCode,fragmentTag));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops resends and no-answer toasts once the screen is gone.
        if (commTimer != null) {
            commTimer.cancel();
        }
        if (udpClient != null) {
            udpClient.close();
        }
    }
}
