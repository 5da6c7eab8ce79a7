/*
 * Sends a run command to one device over UDP. The device comes from the "devicesId" extra and is
 * looked up once, and a validated run time in minutes becomes a byte order from the protocol
 * singleton. sendSingleOrder hands the device, this activity's handler and the bytes to the global
 * UdpService, which reports back through that handler. The second form shows the picked time with
 * its run time in a toast. The activity registers on the default EventBus in onCreate and
 * unregisters in onDestroy.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ModelLevel.event.ClearPsw;
import com.galdedex.splant.ProtocolLevel.sPlantCProtocol;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Services.UdpService;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.Utils.sPlantUitl;

import de.greenrobot.event.EventBus;

public class Gaiaa_Flz_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {
    private static final String TAG = "Gaiaa_Flz_Activity";

    /** 返回按钮 */
    private Button btn_goBack;

    private EditText run_time1;

    private Button btn_enter1;

    private TimePicker timePicker;

    private EditText run_time2;

    private Button btn_enter2;

    private boolean isCanLogion = true;

    private String devicesId;

    private Device device;

    private sPlantAsyncHttpClient sPlantClient;

    private sPlantCProtocol protocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_flz_activity);
        // 配置语言
        System_Util.configLanguage(this);
        btn_goBack = (Button) findViewById(R.id.btn_goBack);
        run_time1 = (EditText) findViewById(R.id.run_time1);
        btn_enter1 = (Button) findViewById(R.id.btn_enter1);
        timePicker = (TimePicker) findViewById(R.id.timepicker);
        // The picker shows 24-hour time, and blocking descendant focus keeps its inner fields from
        // taking focus.
        timePicker.setIs24HourView(true);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        run_time2 = (EditText) findViewById(R.id.run_time2);
        btn_enter2 = (Button) findViewById(R.id.btn_enter2);
        btn_goBack.setOnClickListener(this);
        btn_enter1.setOnClickListener(this);
        btn_enter2.setOnClickListener(this);
        // The Device found for this id is the target handed to UdpService on every send.
        devicesId=getIntent().getStringExtra("devicesId");
        device=sPlantUitl.getDevice(devicesId);
        protocol=sPlantCProtocol.getInstance();
        EventBus.getDefault().register(this);
    }

    /**
     * The default EventBus calls this on the main thread for ClearPsw events posted while the
     * activity is registered.
     */
    public void onEventMainThread(ClearPsw clearPsw) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_goBack:
            finish();
            break;
        case R.id.btn_enter1:
            String runTimeText1=run_time1.getText().toString().trim();
            // Empty text and "0" are rejected, and accepted values run from 1 to 255. For example,
            // "30" sends startFlz(30), while "300" shows the limit toast with 255 appended.
            if(runTimeText1.equals("")||runTimeText1.equals("0")){
                Toast.makeText(this, getString(R.string.gaiaa_flz_txt9), Toast.LENGTH_SHORT).show();
            }else{
                int runMinutes1=Integer.parseInt(runTimeText1);
                if(runMinutes1>255){
                    Toast.makeText(this, getString(R.string.gaiaa_flz_txt8)+"255", Toast.LENGTH_SHORT).show();
                }else{
                    sendSingleOrder(protocol.startFlz(runMinutes1));
                }
            }
            break;
        case R.id.btn_enter2:
            String runTimeText2=run_time2.getText().toString().trim();
            if(runTimeText2.equals("")||runTimeText2.equals("0")){
                Toast.makeText(this, getString(R.string.gaiaa_flz_txt9), Toast.LENGTH_SHORT).show();
            }else{
                int runMinutes2=Integer.parseInt(run_time2.getText().toString().trim());
                if(runMinutes2>255){
                    Toast.makeText(this, getString(R.string.gaiaa_flz_txt8)+"255", Toast.LENGTH_SHORT).show();
                }else{
                    int hour=timePicker.getCurrentHour();
                    int minute=timePicker.getCurrentMinute();
                    // Hour, minute and run time are joined unpadded, so 08:05 with 30 minutes
                    // reads "8:5|30".
                    Toast.makeText(this, hour+":"+minute+"|"+runMinutes2, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        default:
            break;
        }
    }

    /***
     * 发送单条的命令
     */
    private void sendSingleOrder(byte[] bytes) {
        // With no UdpService available, nothing is sent and no toast appears.
        if (Global.udpService != null) {
            // 将当前另一方的设备赋值给UdpService
            Global.udpService.setDevice(device);
            // 将用来接收消息的handler赋值给UdpService，以后所有收到的数据都会通过handler传递
            Global.udpService.setRecvHandler(handler);
            // 通知UdpService去发送
            Global.udpService.sendSingleOrder(bytes);
        }
    }

    /**
     * Only UdpService.SEND_ERROR is acted on: it shows the network toast, then ends the service's
     * current task.
     */
    private void handleRecvMsg(Message msg) {
        if (msg.what == UdpService.SEND_ERROR) {
            Toast.makeText(this, getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT)
                    .show();
            Global.udpService.finishTask();
        }
    }

    /**
     * Passed to UdpService as the receive handler, so every reply to sendSingleOrder reaches
     * handleRecvMsg here, with exceptions from handling caught.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                handleRecvMsg(msg);
            } catch (Exception e) {
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
