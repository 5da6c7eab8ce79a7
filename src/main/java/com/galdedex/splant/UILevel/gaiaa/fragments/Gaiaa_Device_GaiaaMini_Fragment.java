/*
 * Shows one device on its own page and lets the user control it, mixing HTTP calls to the server
 * with byte commands sent through the shared Global.udpService. On the first start it loads the
 * device details and then the bound plant through chained async callbacks. Pull-to-refresh does
 * the same and also asks the device for its status. Device replies arrive as Messages on the
 * handler, and handleRecvMsg updates controls, banners and the anomaly badge from them. Fields
 * such as waterState, workModeState, soilmoisture and abnCount hold the last known device state,
 * and user actions read them to choose which command to send.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ModelLevel.DeviceBindUserListBean;
import com.galdedex.splant.ModelLevel.DevicesDetailBean;
import com.galdedex.splant.ModelLevel.PlantInfoListBean;
import com.galdedex.splant.ModelLevel.event.AddPlant;
import com.galdedex.splant.ModelLevel.event.PostRodWarnning;
import com.galdedex.splant.ProtocolLevel.sPlantCProtocol;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog.CustomDialog;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog.LoadingDialog;
import com.galdedex.splant.SystemDefinedLevel.QRCode.QRImage;
import com.galdedex.splant.SystemDefinedLevel.Services.UdpService;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_DataType_Util;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.Utils.sPlantUitl;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_PlantList_Search_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Plant_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_WifiConnect_Activity;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The fragment itself is the click listener for every button and image, and onClick dispatches by
 * view id; seek bars and toggles use the two listener fields declared further down.
 */
public class Gaiaa_Device_GaiaaMini_Fragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "GaiaaMini_Fragment";
    private View mView;
    /**
     * Read from the arguments in onStart. PostRodWarnning events are matched against it, and it is
     * passed to the plant detail screen so later events can find this page.
     */
    private String fragmentTag = "";//用于标识当前fragment
    /**
     * Set only after the arguments were read and init ran. If reading the arguments throws, it
     * stays false and the next onStart tries again.
     */
    private boolean isInit = false;//用于判断是否初始化过
    /**
     * Changed only by device replies (the full status packet or the watering reply). The water
     * button reads it to decide whether to send on or off.
     */
    private boolean waterState = false;//是否正在浇水
    /**
     * Set from device replies, where a mode byte of 2 means automatic. changeWorkMode sends the
     * opposite of this value.
     */
    private boolean workModeState = false;//用于标记工作模式，true为自动模式，false为半自动模式
    private boolean deviceState = false;//设备是否在线，true为在线，false为不在线

    private Device device;//关联的设备
    /**
     * Records which banner is showing so each kind can be cleared on its own: deviceOnLine clears
     * only type 1, and water-level readings clear only type 2.
     */
    private int warningType = 0;//0表示正常，1表示设备不在线，2表示缺水
    /**
     * Reused for every status request. It is cleared before the status command is added, again
     * when a soil reply arrives, and in endSendOrders.
     */
    private List<byte[]> sendBytesList = new ArrayList<>();//待发送的指令集合
    /**
     * -1 means unknown. showABNCount fills it from the plant's server total and adds device-based
     * anomalies only when it is already at least 0.
     */
    private int abnCount = -1;//异常数量
    /**
     * -1 until a soil reply sets it. showABNCount treats both values below zero as no device data
     * yet, and both exactly zero as a case of its own.
     */
    private int soilmoisture = -1;//土壤湿度
    private int soilnutrient = -1;//土壤养分
    /**
     * Makes the device-based increment of abnCount happen only once. initDatas resets it, so each
     * refresh can add it again after abnCount is rebuilt from the server total.
     */
    private boolean isGetDeviceDatas = false;//是否已根据设备数据更新过异常数量

    private LoadingDialog loadingDialog;//等待进度框
    private MaterialRefreshLayout materialRefreshLayout;//下拉刷新
    private sPlantAsyncHttpClient sPlantClient;//http请求客户端
    private sPlantCProtocol protocol;//指令生成器
    /**
     * Assigned inside isWarnning from the "Warnings" file. The PostRodWarnning handler writes
     * through this field, so it is set only after isWarnning has run at least once.
     */
    private SharedPreferences preferences;//存储警报时间

    //声明控件及组件
    private CircleImageView cImg_plantImg;
    private ToggleButton togBtn_lightMode, togBtn_lightTimeSwitch;
    private ImageButton imgBtn_changeMode, imgBtn_connectWifi, imgBtn_flz, imgBtn_water, imgBtn_spray, imgBtn_qr, imgBtn_delPlant, imgBtn_edit, imgBtn_waterLevel;
    private SeekBar skBar_lightValue, skBar_lightTime;
    private TextView tv_activationDays, tv_lightTimeTxt, tv_abnCount, tv_deviceName, tv_notice;
    private ImageView img_light24, img_userListSwitch, img_ic_gaiaamini;
    private LinearLayout ll_control, ll_notice;
    private ListView lv_userList;
    private ViewPager vp_devices;
    private RelativeLayout rl_qrCode, rl_users;
    private EditText edt_deviceName;
    private Gaiaa_Device_UserList_Adapter gaiaa_device_userList_adapter;
    /**
     * The first plant in the server list, or the one delivered by an AddPlant event. Null means no
     * plant is bound, which turns a tap on the plant image into the bind flow.
     */
    private PlantInfoListBean.PlantInfo curPlantInfo;//当前设备绑定的植物
    //处理UDP服务返回的消息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler uses the no-argument constructor, so it dispatches on the looper of the
            // thread that creates the fragment. Any exception from handleRecvMsg is caught and
            // dropped, so one bad packet does not stop later ones.
            try {
                handleRecvMsg(msg);
            } catch (Exception e) {
            }
        }
    };

    //解决滑动事件冲突
    private View.OnTouchListener ll_controlOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // On down and move it asks the ViewPager from the host activity not to intercept, so
            // drags over the control row are not taken as page swipes. Returning true marks every
            // event on this view as consumed.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (vp_devices != null) {
                        //禁止ViewPager拦截触摸事件
                        vp_devices.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Flipped by the edit button: false shows the name as text, true shows the EditText. It goes
     * back to false only after a successful rename.
     */
    private boolean isEditState = false;//记录是否处于编辑状态

    //长按植物图片，显示或隐藏删除按钮
    private View.OnLongClickListener delPlantOnLongChick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Does nothing when no plant is bound. For the controller it toggles the delete
            // button, which takes the badge's place. Hiding the button brings the badge back only
            // if it has text and isWarnning allows it. Returning true consumes the long press, so
            // the image's click handler does not also fire.
            if (curPlantInfo != null) {
                if (isHaveMainControlPermission()) {
                    if (imgBtn_delPlant.getVisibility() == View.GONE) {
                        longChickShock();
                        tv_abnCount.setVisibility(View.GONE);
                        imgBtn_delPlant.setVisibility(View.VISIBLE);
                    } else {
                        imgBtn_delPlant.setVisibility(View.GONE);
                        if (!tv_abnCount.getText().toString().equals("")) {
                            if (isWarnning()) {
                                tv_abnCount.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.gaiaa_device_gaiaamini_txt29), Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //mView为空时才加载布局，否则说明已经加载过了
        if (mView == null) {
            // The layout and all listeners are set up once and cached in mView. When the pager
            // recreates the page, the same view is returned, which also keeps EventBus
            // registration to a single call, paired with onDestroy.
            mView = inflater.inflate(R.layout.gaiaa_device_gaiaamini_fragment, container, false);
            materialRefreshLayout = (MaterialRefreshLayout) mView.findViewById(R.id.refresh);//下拉刷新
            img_light24 = (ImageView) mView.findViewById(R.id.img_light24);
            ll_control = (LinearLayout) mView.findViewById(R.id.ll_control);//功能按钮组
            edt_deviceName = (EditText) mView.findViewById(R.id.edt_deviceName);
            tv_deviceName = (TextView) mView.findViewById(R.id.tv_deviceName);
            img_ic_gaiaamini = (ImageView) mView.findViewById(R.id.img_ic_gaiaamini);
            imgBtn_edit = (ImageButton) mView.findViewById(R.id.imgBtn_edit);
            tv_activationDays = (TextView) mView.findViewById(R.id.tv_activationDays);
            imgBtn_water = (ImageButton) mView.findViewById(R.id.imgBtn_water);
            imgBtn_spray = (ImageButton) mView.findViewById(R.id.imgBtn_spray);
            imgBtn_waterLevel = (ImageButton) mView.findViewById(R.id.imgBtn_waterLevel);
            imgBtn_changeMode = (ImageButton) mView.findViewById(R.id.imgBtn_changeMode);
            imgBtn_connectWifi = (ImageButton) mView.findViewById(R.id.imgBtn_connectWifi);
            imgBtn_flz = (ImageButton) mView.findViewById(R.id.imgBtn_flz);
            cImg_plantImg = (CircleImageView) mView.findViewById(R.id.cImg_plantImg);
            imgBtn_delPlant = (ImageButton) mView.findViewById(R.id.imgBtn_delPlant);
            tv_abnCount = (TextView) mView.findViewById(R.id.tv_abnCount);
            skBar_lightValue = (SeekBar) mView.findViewById(R.id.skBar_lightValue);
            skBar_lightTime = (SeekBar) mView.findViewById(R.id.skBar_lightTime);
            togBtn_lightMode = (ToggleButton) mView.findViewById(R.id.togBtn_lightMode);
            togBtn_lightTimeSwitch = (ToggleButton) mView.findViewById(R.id.togBtn_lightTimeSwitch);
            img_userListSwitch = (ImageView) mView.findViewById(R.id.img_userListSwitch);
            lv_userList = (ListView) mView.findViewById(R.id.lv_userList);
            imgBtn_qr = (ImageButton) mView.findViewById(R.id.imgBtn_qr);
            rl_qrCode = (RelativeLayout) mView.findViewById(R.id.rl_qrCode);
            rl_users = (RelativeLayout) mView.findViewById(R.id.rl_users);
            tv_lightTimeTxt = (TextView) mView.findViewById(R.id.tv_lightTimeTxt);
            // Looked up in the activity's layout rather than this fragment's, because the pager
            // hosts the page. It may be null, which the touch listener checks.
            vp_devices = (ViewPager) getActivity().findViewById(R.id.vp_devices);
            ll_notice = (LinearLayout) mView.findViewById(R.id.ll_notice);
            tv_notice = (TextView) mView.findViewById(R.id.tv_notice);
            //解决滑动冲突
            ll_control.setOnTouchListener(ll_controlOnTouchListener);
            imgBtn_edit.setOnClickListener(this);//编辑按钮
            imgBtn_water.setOnClickListener(this);//浇水
            imgBtn_changeMode.setOnClickListener(this);//修改工作模式（半自动/自动）
            imgBtn_connectWifi.setOnClickListener(this);//连接网络
            imgBtn_flz.setOnClickListener(this);
            cImg_plantImg.setOnLongClickListener(delPlantOnLongChick);//长按显示删除按钮
            cImg_plantImg.setOnClickListener(this);//进入植物详情页,若没有植物则进入绑定植物页
            imgBtn_delPlant.setOnClickListener(this);//删除绑定植物的按钮
            skBar_lightValue.setOnSeekBarChangeListener(skeeBarChangeListener);//光照强度控制条
            skBar_lightTime.setOnSeekBarChangeListener(skeeBarChangeListener);//光照时间控制条
            togBtn_lightMode.setOnCheckedChangeListener(switchChangeListener);//光照模式
            togBtn_lightTimeSwitch.setOnCheckedChangeListener(switchChangeListener);//24小时光照开关
            img_userListSwitch.setOnClickListener(this);//用户列表展开按钮
            imgBtn_qr.setOnClickListener(this);//二维码显示按钮
            rl_qrCode.setOnClickListener(this);//二维码显示区域
            rl_users.setOnClickListener(this);//用户列表栏
            cImg_plantImg.setOnClickListener(this);
            EventBus.getDefault().register(this);//注册事件总线
            //下拉刷新监听
            materialRefreshLayout = (MaterialRefreshLayout) mView.findViewById(R.id.refresh);
            // Pull-down calls refreshDatas. The spinner then stops on a status packet, an error or
            // no-answer message, or the 15-second -1 message; load-more does nothing.
            materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
                //下拉时刷新数据
                @Override
                public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                    refreshDatas();
                }

                @Override
                public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                }
            });
        }
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The arguments must carry "deviceId" and "fragmentTag". The device is first taken
            // from the local cache through sPlantUitl; init then starts the server requests that
            // replace it.
            if (!isInit) {
                //填充device信息
                device = sPlantUitl.getDevice(getArguments().getString("deviceId"));
                fragmentTag = getArguments().getString("fragmentTag");
                init();//初始化并获取设备详情
                isInit = true;
            }
        } catch (Exception e) {

        }
    }


    /**
     * 震动
     * 让设备震动一下
     */
    private void longChickShock() {
        // Android reads the pattern as alternating wait and vibrate times in milliseconds: wait
        // 100, buzz 10, pause 100, buzz 1000. A repeat index of -1 plays it once.
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        long[] times = new long[]{100, 10, 100, 1000};
        vibrator.vibrate(times, -1);
    }

    /**
     * 判断是否需要显示警报
     */
    private boolean isWarnning() {
        // Needs curPlantInfo to be non-null. A stored time of 0 (nothing saved for this pid) lets
        // the badge show. A saved time below System_Util.get24Time() hides it, and any other saved
        // time still shows it. The PostRodWarnning handler writes this key using
        // System.currentTimeMillis().
        preferences = getContext().getSharedPreferences("Warnings", Context.MODE_PRIVATE);
        boolean result = true;
        //以植物pid为键读取警报时间
        long warnningsTime = preferences.getLong(String.valueOf(curPlantInfo.getPid()), 0);

        if (warnningsTime != 0) {
            long time_24 = System_Util.get24Time();
            if (warnningsTime < time_24) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 判断有没有设备的控制权
     */
    private boolean isHaveMainControlPermission() {
        // Returns false if no user is logged in or the device is unknown. Otherwise ownership is
        // plain equality between the user id and the device's main control id, which getUserList
        // and changeDevicePermission can change while the page is open.
        boolean isMain = false;
        if (Global.user != null && device != null) {
            //如果当前登录用户的id与设备的主控id一致，则具有设备控制权
            if (Global.user.getUserid() == device.getMaincontrolid()) {
                isMain = true;
            }
        }
        return isMain;
    }

    //初始化数据
    private void initDatas() {
        //初始化设备名称
        tv_deviceName.setVisibility(View.VISIBLE);
        // Resets the name views to display mode, hides the delete button and badge, and puts the
        // soil values and abnCount back to -1. This lets the next plant and soil responses rebuild
        // the badge from scratch. It runs before every detail load.
        tv_deviceName.setText(device.getDevicetitle());
        edt_deviceName.setVisibility(View.GONE);
        edt_deviceName.setText(device.getDevicetitle());
        //隐藏删除植物按钮
        imgBtn_delPlant.setVisibility(View.GONE);
        //隐藏警告
        tv_abnCount.setText("");
        tv_abnCount.setVisibility(View.GONE);
        //重置异常数据
        abnCount = -1;
        soilmoisture = -1;
        soilnutrient = -1;
        isGetDeviceDatas = false;
    }


    /**
     * 获取设备的详情
     */
    private void getDeviceDetail() {
        if (device != null) {
            //键值化上传信息
            RequestParams params = new RequestParams();
            params.put("devicesId", device.getDevicesid());
            //异步网络请求http协议(post)，并对得到的json数据包进行解析
            sPlantClient.post("/Admin/Apis/DevicesDetail", params, new sPlantJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Only succeed equal to 1 changes anything. The whole response is parsed
                        // as DevicesDetailBean, and the returned device replaces both this field
                        // and the cached copy. refreshView and getPlant then run in that order, so
                        // the plant request uses the fresh device.
                        if (response.getInt("succeed") == 1) {
                            Gson gson = new Gson();
                            //json解析过程
                            DevicesDetailBean deviceDetail = gson.fromJson(response.toString(), DevicesDetailBean.class);
                            if (deviceDetail != null && deviceDetail.getDevice() != null) {
                                //更新device信息
                                device = deviceDetail.getDevice();
                                sPlantUitl.updateDevice(deviceDetail.getDevice());
                                //刷新视图
                                refreshView();
                                //获取植物信息
                                getPlant();
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Toasts only while attached, because getContext and getString need a host
                    // activity and the async reply may arrive after detaching.
                    if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 刷新设备视图
     */
    private void refreshView() {
        if (device != null) {
            // enterFunctions is skipped when the fragment is detached, because it loads drawables
            // through getResources. The day label is the activation day count followed by a suffix
            // string; for example, 12 becomes "12" plus that suffix.
            if (isAdded()) {
                enterFunctions(device.getFunctionids());
            }
            //修改设备名
            tv_deviceName.setText(device.getDevicetitle());
            edt_deviceName.setText(device.getDevicetitle());
            tv_activationDays.setText(String.valueOf(device.getActivationdays()) + getString(R.string.gaiaa_device_gaiaamini_txt26));
        }
    }


    /**
     * 初始化界面
     */
    private void init() {
        //实例化协议类
        protocol = sPlantCProtocol.getInstance();
        //异步网络请求客户端实例
        sPlantClient = sPlantAsyncHttpClient.getInstance();
        //初始化页面组件
        initDatas();
        //获取设备详情
        getDeviceDetail();
    }


    /**
     * 根据设备支持的功能启用或禁用控件
     */
    private void enterFunctions(String functions) {
        // Each digit is matched with contains, so the list is treated as text. For a list like
        // "2,4,8", watering, light strength, light time and the 24-hour switch are enabled, while
        // spray, light mode, work mode and water level are disabled. A null list leaves every
        // control as it was. handleRecvMsg checks isEnabled before applying most status fields, so
        // this also decides which readings are shown.
        if (functions != null) {
            if (functions.contains("1")) {
                imgBtn_spray.setEnabled(true);
            } else {
                imgBtn_spray.setEnabled(false);
            }
            if (functions.contains("2")) {
                imgBtn_water.setEnabled(true);
            } else {
                imgBtn_water.setEnabled(false);
            }
            if (functions.contains("4")) {
                skBar_lightValue.setEnabled(true);
            } else {
                skBar_lightValue.setEnabled(false);
            }
            if (functions.contains("5")) {
                togBtn_lightMode.setEnabled(true);
                togBtn_lightMode.setButtonDrawable(getResources().getDrawable(R.drawable.system_switch_button));
            } else {
                togBtn_lightMode.setEnabled(false);
                togBtn_lightMode.setButtonDrawable(getResources().getDrawable(R.drawable.system_switch_enable_false));
            }
            if (functions.contains("6")) {
                imgBtn_changeMode.setEnabled(true);
            } else {
                imgBtn_changeMode.setEnabled(false);
            }
            if (functions.contains("7")) {
                imgBtn_waterLevel.setEnabled(true);
            } else {
                imgBtn_waterLevel.setEnabled(false);
            }
            if (functions.contains("8")) {
                skBar_lightTime.setEnabled(true);
                togBtn_lightTimeSwitch.setEnabled(true);
                togBtn_lightTimeSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.system_switch_button));
            } else {
                skBar_lightTime.setEnabled(false);
                togBtn_lightTimeSwitch.setEnabled(false);
                // Without light-time support, the label is set to the bare prefix string with no
                // times after it.
                tv_lightTimeTxt.setText(getString(R.string.gaiaa_device_gaiaamini_txt6));
                togBtn_lightTimeSwitch.setButtonDrawable(getResources().getDrawable(R.drawable.system_switch_enable_false));
            }
        }
    }


    /**
     * 获取设备绑定的植物
     */
    private void getPlant() {
        // Global.user must be set, because its id is sent. Only the first plant in the returned
        // list is used, and its image loads through Glide with the logo as placeholder.
        if (device != null) {
            RequestParams params = new RequestParams();
            params.put("deviceId", device.getDevicesid());
            params.put("userId", Global.user.getUserid());
            sPlantClient.post("/Admin/Apis/plantInfoList", params, new sPlantJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getInt("succeed") == 1) {
                            Gson gson = new Gson();
                            //json解析当前植物信息
                            PlantInfoListBean plantInfoListBean = gson.fromJson(response.toString(), PlantInfoListBean.class);
                            if (plantInfoListBean.getPlantInfolist() != null && plantInfoListBean.getPlantInfolist().size() > 0) {
                                //取第一个植物
                                curPlantInfo = plantInfoListBean.getPlantInfolist().get(0);
                                //加载图片
                                Glide.with(getContext()).load(curPlantInfo.getImgurl()).dontAnimate().placeholder(R.mipmap.gaiaa_splant_ic_logo).into(cImg_plantImg);
                                // If soil data has already arrived (both values at least 0),
                                // abnCount is seeded here from the server total. showABNCount adds
                                // the device-based anomaly only to an abnCount of at least 0; when
                                // no soil data exists yet, showABNCount takes the total itself.
                                if (soilmoisture >= 0 && soilnutrient >= 0) {
                                    abnCount = curPlantInfo.getTotal();
                                }
                                if (curPlantInfo != null) {
                                    //显示异常数量
                                    showABNCount();
                                }
                            } else {
                                // An empty or missing list clears the plant, so the next tap on
                                // the plant image goes to the bind flow.
                                curPlantInfo = null;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * 更新设备信息，rename
     */
    private void updateDeviceInfo(final String deviceName) {
        // The new title goes inside a map under "updateData", which loopj's RequestParams sends as
        // nested keys alongside the device ids.
        try {
            //通过键值对map上传devid等信息
            Map<String, String> map = new HashMap<>();
            map.put("devId", device.getDevid());
            map.put("devicesId", device.getDevicesid());
            map.put("deviceTitle", deviceName);
            RequestParams params = new RequestParams();
            params.put("updateData", map);
            sPlantClient.post("/Admin/Apis/updateDeviceInfo", params, new sPlantJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // On success it leaves edit mode, restores the display colors, stores the
                        // name on the device and in both views, hides the keyboard, and sets
                        // Global.isUpdateDeviceList. With Global.displayMode 1 it also posts the
                        // Integer 1 on EventBus. Any other reply, or a parse error, shows an
                        // update-failure toast and keeps edit mode, so the user can try again.
                        if (response.getInt("succeed") == 1) {
                            isEditState = false;
                            device.setDevicetitle(deviceName);
                            imgBtn_edit.setImageResource(R.mipmap.gaiaa_btn_unedit);
                            edt_deviceName.setBackgroundColor(getResources().getColor(R.color.system_appBg));
                            edt_deviceName.setTextColor(getResources().getColor(R.color.gaiaa_font_maincolor));
                            tv_deviceName.setText(deviceName);
                            edt_deviceName.setText(deviceName);
                            tv_deviceName.setVisibility(View.VISIBLE);
                            edt_deviceName.setVisibility(View.GONE);
                            System_Util.hideInput(getContext(), edt_deviceName);
                            Global.isUpdateDeviceList = true;
                            if (Global.displayMode == 1) {
                                //事件总线发送消息
                                EventBus.getDefault().post(1);
                            }
                        } else {
                            if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_update_failure_txt), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_update_failure_txt), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Reached when building the request throws before it is sent, for example when device
            // is null.
            Toast.makeText(getContext(), getString(R.string.gaiaa_update_failure_txt), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 结束发送指令
     * 关闭进度框，清空指令集合并结束UDP任务
     */
    private void endSendOrders() {
        // Called after a device error reply. It closes every pending wait (loading dialog, queued
        // commands, UDP task, refresh spinner) so the next action starts idle.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        sendBytesList.clear();
        Global.udpService.finishTask();
        //结束下拉刷新
        materialRefreshLayout.finishRefresh();
    }


    /**
     * 修改设备状态为在线
     */
    private void deviceOnLine() {
        // Called after every data reply. It clears the banner only when it is the offline one, so
        // a low-water banner stays.
        deviceState = true;
        //修改显示的图片为在线
        img_ic_gaiaamini.setImageResource(R.mipmap.gaiaa_device_ic_gaiaamini_online);
        imgBtn_connectWifi.setImageResource(R.mipmap.gaiaa_device_wifi_online);
        if (warningType == 1) {
            cancelWarnning();
        }
    }


    /**
     * 修改设备状态为不在线
     */
    private void deviceOffLine() {
        // Stops the running UDP task, switches both device icons to offline, shows a toast, closes
        // any loading dialog and raises the type 1 banner. deviceOnLine undoes the icons and the
        // banner on the next data reply.
        deviceState = false;
        //结束UDP任务
        Global.udpService.finishTask();
        //改变图片
        imgBtn_connectWifi.setImageResource(R.mipmap.gaiaa_device_wifi_offline);
        img_ic_gaiaamini.setImageResource(R.mipmap.gaiaa_device_ic_gaiaamini_offline);
        //提示信息
        Toast.makeText(getContext(), getString(R.string.gaiaa_device_offline_txt), Toast.LENGTH_SHORT).show();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        //处理警告信息
        warning(getString(R.string.gaiaa_device_gaiaa_txt9), 1);
    }


    /**
     * 警告信息
     *
     * @param msg  message
     * @param type 1,表示设备不在线、2表示缺水，出现警报时覆盖原有ui（Notice）
     */
    private void warning(String msg, int type) {
        // Each call replaces whatever banner is showing. Type 1 uses the offline background and
        // any other type the low-water one; warningType records the type so the banner can be
        // cancelled later.
        if (type == 1) {
            ll_notice.setBackgroundResource(R.mipmap.gaiaa_device_bg_offline);
        } else {
            ll_notice.setBackgroundResource(R.mipmap.gaiaa_device_bg_waterwarning);
        }
        ll_notice.setVisibility(View.VISIBLE);
        tv_notice.setText(msg);
        warningType = type;
    }


    /**
     * 取消警告信息
     */
    private void cancelWarnning() {
        // INVISIBLE keeps the banner's space in the layout. warningType returns to 0, so neither
        // cancellation rule applies until a new warning is raised.
        ll_notice.setVisibility(View.INVISIBLE);
        tv_notice.setText("");
        warningType = 0;
    }


    /**
     * 处理协议返回数据
     */
    private void handleRecvMsg(Message msg) {
        //消息[int]
        int what = msg.what;
        // msg.what picks the case: UDP send error, -2 and -1 for the 15-second loading and refresh
        // timeouts this class queues, device no-answer, 2 for a device error code in msg.obj, and
        // 3 for a packet in msg.obj. The -2 and -1 cases only close the dialog or the spinner and
        // leave the UDP task alone.
        if (what == UdpService.SEND_ERROR) { //网络错误
            Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
            Global.udpService.finishTask();
            materialRefreshLayout.finishRefresh();
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            return;
        } else if (what == -2) {//加载超时
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            return;
        } else if (what == -1) {//刷新超时
            materialRefreshLayout.finishRefresh();
            return;
        } else if (what == UdpService.SEND_TIMEOUT) {//设备无应答
            Toast.makeText(getContext(), getString(R.string.gaiaa_devicenoanswer_txt), Toast.LENGTH_SHORT).show();
            materialRefreshLayout.finishRefresh();
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            return;
        } else if (what == 2) {//出现设备错误
            // The error code is unboxed from msg.obj. Whatever the code, endSendOrders then clears
            // the queue, the task, the dialog and the spinner; an offline code also raises the
            // offline banner through deviceOffLine.
            int state = (int) msg.obj;
            if (state == sPlantCProtocol.UNFIND_USER) {
                Toast.makeText(getContext(), getString(R.string.gaiaa_unfinduser_txt), Toast.LENGTH_SHORT).show();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            } else if (state == sPlantCProtocol.DEVICE_OFFLINE) {
                deviceOffLine();
            } else if (state == sPlantCProtocol.DEVICE_BUSY) {
                //设备忙
                Toast.makeText(getContext(), getString(R.string.gaiaa_device_busy_txt), Toast.LENGTH_SHORT).show();
            }
            endSendOrders();
        } else if (what == 3) {//接收并处理数据
            //接受到的设备返回的信息
            byte[] recvBytes = (byte[]) msg.obj;
            //按返回的指令类型处理
            if (recvBytes[19] == 24) {
                // Byte 19 selects the reply kind, and each branch reads its fields at fixed
                // offsets. Value 24 updates every enabled control in one pass and then closes the
                // dialog and spinner without finishing the UDP task. The branches for single
                // settings finish the task instead.
                if (imgBtn_water.isEnabled()) {
                    // The watering state is the last character of the bit string byteToBit builds
                    // from byte 39; "1" means on.
                    String switchBits = System_DataType_Util.byteToBit(recvBytes[39]);
                    String state = switchBits.substring(switchBits.length() - 1, switchBits.length());
                    if (state.equals("1")) {
                        imgBtn_water.setImageResource(R.mipmap.gaiaa_device_btn_water_on);
                        waterState = true;
                    } else {
                        imgBtn_water.setImageResource(R.mipmap.gaiaa_device_btn_water_off);
                        waterState = false;
                    }
                }
                // Java bytes are signed, so -1 here is the byte 0xFF. A value of 0 shows the low
                // icon and raises the type 2 banner. -1 shows the full icon and any other value
                // the normal icon, and both clear only a type 2 banner, so an offline banner
                // stays.
                byte waterLevel = recvBytes[26];
                if (waterLevel == 0) { //水位低
                    imgBtn_waterLevel.setImageResource(R.mipmap.gaiaa_device_ic_waterlevel_low);
                    warning(getString(R.string.gaiaa_device_gaiaa_txt15), 2);//显示缺水警告
                } else if (waterLevel == -1) {//水满
                    imgBtn_waterLevel.setImageResource(R.mipmap.gaiaa_device_ic_waterlevel_full);
                    if (warningType == 2) {//取消缺水警告
                        cancelWarnning();
                    }
                } else {//水位正常
                    imgBtn_waterLevel.setImageResource(R.mipmap.gaiaa_device_ic_waterlevel_normal);
                    if (warningType == 2) {
                        cancelWarnning();
                    }
                }
                if (imgBtn_changeMode.isEnabled()) {//工作模式
                    byte workMode = recvBytes[45];
                    if (workMode == 2) {
                        imgBtn_changeMode.setImageResource(R.mipmap.gaiaa_device_btn_automode);
                        workModeState = true;
                    } else {
                        imgBtn_changeMode.setImageResource(R.mipmap.gaiaa_device_btn_semiautomode);
                        workModeState = false;
                    }
                }
                if (skBar_lightValue.isEnabled()) {//光照强度
                    // Progress is capped at 100, so a byte of 120 shows as 100. When the strength
                    // control is disabled, the bar is forced to 0.
                    int lightValue = recvBytes[46];
                    if (lightValue > 100) {
                        lightValue = 100;
                    }
                    skBar_lightValue.setProgress(lightValue);
                } else {
                    skBar_lightValue.setProgress(0);
                }
                if (skBar_lightTime.isEnabled()) {
                    // The start hour is capped at 10 and the end hour at 24. Start 0 with end 24
                    // shows the 24-hour image and checks the switch; otherwise the bar shows the
                    // start hour. Bytes 6, 0, 20, 30 give the prefix plus "6:00—20:30", with
                    // minutes padded to two digits by %02d.
                    int st_h = recvBytes[56];//开始时间-小时
                    int st_m = recvBytes[57];//开始时间-分钟
                    int et_h = recvBytes[59];//结束时间-小时
                    int et_m = recvBytes[60];//结束时间-分钟
                    if (st_h > 10) {
                        st_h = 10;
                    }
                    if (et_h > 24) {
                        et_h = 24;
                    }
                    if (st_h == 0 && et_h == 24) {//24小时光照
                        skBar_lightTime.setVisibility(View.GONE);
                        img_light24.setVisibility(View.VISIBLE);
                        // setChecked from a reply also fires switchChangeListener, but the button
                        // is not pressed, so no command is sent back to the device.
                        togBtn_lightTimeSwitch.setChecked(true);
                    } else {
                        img_light24.setVisibility(View.GONE);
                        skBar_lightTime.setVisibility(View.VISIBLE);//显示进度条
                        togBtn_lightTimeSwitch.setChecked(false);
                        skBar_lightTime.setProgress(st_h);
                    }
                    //光照时间文本
                    String lightTime = getString(R.string.gaiaa_device_gaiaamini_txt6) + st_h + ":" + String.format("%02d", st_m) + "—" + et_h + ":" + String.format("%02d", et_m);
                    tv_lightTimeTxt.setText(lightTime);
                }
                if (togBtn_lightMode.isEnabled()) {
                    // Byte 62 equal to 1 unchecks the light-mode toggle and any other value checks
                    // it. This matches the toggle listener, which sends 1 when unchecked and 2
                    // when checked.
                    int lightMode = recvBytes[62];
                    if (lightMode == 1) {
                        togBtn_lightMode.setChecked(false);
                    } else {//否则为开
                        togBtn_lightMode.setChecked(true);
                    }
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                materialRefreshLayout.finishRefresh();
            } else if (recvBytes[19] == 23) {
                // Reply 23 carries the watering state at byte 22, with 1 meaning on. The UDP task
                // is finished once the state is applied.
                int recvWaterState = recvBytes[22];
                if (recvWaterState == 1) {
                    waterState = true;
                    imgBtn_water.setImageResource(R.mipmap.gaiaa_device_btn_water_on);
                } else {
                    waterState = false;
                    imgBtn_water.setImageResource(R.mipmap.gaiaa_device_btn_water_off);
                }
                Global.udpService.finishTask();
            } else if (recvBytes[19] == 5) {
                // Reply 5 carries the work mode at byte 22 and uses the same mapping as the status
                // packet: 2 means automatic.
                int workMode = recvBytes[22];//2为自动模式
                if (workMode == 2) {
                    imgBtn_changeMode.setImageResource(R.mipmap.gaiaa_device_btn_automode);
                    workModeState = true;
                } else {
                    imgBtn_changeMode.setImageResource(R.mipmap.gaiaa_device_btn_semiautomode);
                    workModeState = false;
                }
                Global.udpService.finishTask();
            } else if (recvBytes[19] == 29) {
                // Reply 29 carries the light mode at byte 22, mapped the same way as byte 62 of
                // the status packet.
                int lightMode = recvBytes[22];
                if (lightMode == 1) {
                    togBtn_lightMode.setChecked(false);
                } else {
                    togBtn_lightMode.setChecked(true);
                }
                Global.udpService.finishTask();
            } else if (recvBytes[19] == 28) {
                if (skBar_lightTime.isEnabled()) {
                    // Reply 28 has the light time at bytes 22 to 26, and only the start hour is
                    // capped here. The label is rebuilt first, then either the bar or the 24-hour
                    // image is shown; the switch's checked state is left unchanged.
                    int st_h = recvBytes[22];
                    int st_m = recvBytes[23];
                    int et_h = recvBytes[25];
                    int et_m = recvBytes[26];
                    if (st_h > 10) {
                        st_h = 10;
                    }
                    String lightTime = getString(R.string.gaiaa_device_gaiaamini_txt6) + st_h + ":" + String.format("%02d", st_m) + "—" + et_h + ":" + String.format("%02d", et_m);
                    tv_lightTimeTxt.setText(lightTime);
                    if (st_h == 0 && et_h == 24) {
                        skBar_lightTime.setVisibility(View.GONE);
                        img_light24.setVisibility(View.VISIBLE);
                    } else {
                        skBar_lightTime.setVisibility(View.VISIBLE);
                        img_light24.setVisibility(View.GONE);
                        skBar_lightTime.setProgress(st_h);
                    }
                }
                Global.udpService.finishTask();
            } else if (recvBytes[19] == 4) {
                // Reply 4 carries soil readings, decoded by protocol from offset 0. With a plant
                // bound, the badge is recomputed, and the queued command list is cleared.
                soilmoisture = protocol.getSoilmoisture(recvBytes, 0);
                soilnutrient = protocol.getSoilnutrient(recvBytes, 0);
                if (curPlantInfo != null) {//更新土壤数据并显示异常数量
                    showABNCount();
                }
                sendBytesList.clear();
                Global.udpService.finishTask();
            } else if (recvBytes[19] == 6) {
                // Reply 6 sets the strength bar straight from byte 22.
                int value = recvBytes[22];//光照强度
                skBar_lightValue.setProgress(value);
                Global.udpService.finishTask();
            } else if (recvBytes[19] == 44) {
                // Reply 44 only shows a confirmation toast and finishes the task.
                Toast.makeText(getContext(), getString(R.string.gaiaa_flz_txt13), Toast.LENGTH_SHORT).show();
                Global.udpService.finishTask();
            }
            // Every kind-3 message marks the device online, even when byte 19 matches no branch
            // above.
            deviceOnLine();//收到数据说明设备在线
        }
    }


    /**
     * 显示植物图片旁的异常数量
     */
    private void showABNCount() {
        // Three cases based on soil data. Both below 0 (none yet): the badge shows the server
        // total when it is above 0 and isWarnning allows. Both exactly 0: one anomaly is added and
        // shown without checking isWarnning. Otherwise: one is added when moisture is below the
        // plant's maximum, so total 2, moisture 30, max 40 gives 3. isGetDeviceDatas blocks repeat
        // increments until initDatas, and an abnCount of -1 blocks them entirely.
        if (soilmoisture < 0 && soilnutrient < 0) {
            //还没有设备数据，显示服务器返回的异常数量
            abnCount = curPlantInfo.getTotal();
            if (isWarnning() && abnCount > 0) {
                tv_abnCount.setText(String.valueOf(abnCount));
                tv_abnCount.setVisibility(View.VISIBLE);
            }
        } else if (soilmoisture == 0 && soilnutrient == 0) {
            if (abnCount >= 0 && !isGetDeviceDatas) {
                isGetDeviceDatas = true;
                abnCount++;
                //更新abnCount
                tv_abnCount.setText(String.valueOf(abnCount));
                tv_abnCount.setVisibility(View.VISIBLE);
            }
        } else {
            if (abnCount >= 0 && !isGetDeviceDatas) {
                isGetDeviceDatas = true;
                if (soilmoisture < curPlantInfo.getMaxmoisture()) {
                    abnCount++;
                }
                if (abnCount > 0) {
                    if (isWarnning()) {
                        tv_abnCount.setText(String.valueOf(abnCount));
                        tv_abnCount.setVisibility(View.VISIBLE);
                    } else {
                        tv_abnCount.setVisibility(View.GONE);
                    }
                } else {
                    tv_abnCount.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * 刷新设备信息和设备状态
     */
    private void refreshDatas() {
        // Repeats the detail and plant chain from the first load and adds a status request with
        // refresh true, which skips the loading dialog. The delayed -1 message ends the spinner
        // after 15 seconds if nothing else has. device must already be set, because its id is read
        // here.
        initDatas();//重置页面数据
        getDeviceDetail();//获取设备详情【device】
        getDeviceChangelessDatas(getContext(), device.getDevicesid(), true);//获取设备状态
        handler.sendEmptyMessageDelayed(-1, 15000L);//15秒后结束刷新
    }


    /**
     * 修改设备
     * 对UDP服务接受信息进行处理，并设置相应的设备
     */
    public void changeDevice(Device device) {
        // Passes the user id and device id to protocol.setChangelessBytes, then binds the shared
        // UDP service to this fragment's handler and device, so later commands and replies belong
        // to this page. Needs Global.user and a non-null device.
        protocol = sPlantCProtocol.getInstance();
        protocol.setChangelessBytes(Global.user.getUserid(), device.getDevicesid());
        Global.udpService.setRecvHandler(handler);
        Global.udpService.setDevice(device);
        this.device = device;
    }


    /**
     * 获取设备状态包
     */
    public void getDeviceChangelessDatas(Context context, String deviceId, boolean refresh) {
        // With refresh false, one lazily created loading dialog is shown and a -2 message is
        // queued to close it after 15 seconds; with refresh true, the pull-to-refresh spinner is
        // used instead. The device is reloaded from the local cache by id, bound through
        // changeDevice, and getGrossParas is sent as a one-item list. Exceptions are only printed.
        try {
            if (refresh == false) {
                //非刷新时显示进度条
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.createDialog(context);
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                handler.sendEmptyMessageDelayed(-2, 15000L);
            }
            device = sPlantUitl.getDevice(deviceId);
            changeDevice(device);
            sendBytesList.clear();
            //协议约定的获取状态
            sendBytesList.add(protocol.getGrossParas());
            //将指令集合添加到UDP服务等待发送，并监听服务状态
            sendOrderList(sendBytesList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 发送一条指令
     */
    private void sendSingleOrder(byte[] bytes) {
        // Global.udpService is a single static service shared by every page, so each send binds it
        // to this fragment's device and handler first. Nothing is sent when it is null.
        if (Global.udpService != null) {
            Global.udpService.setDevice(device);
            Global.udpService.setRecvHandler(handler);
            Global.udpService.sendSingleOrder(bytes);
        }
    }


    /**
     * 发送指令集合
     */
    private void sendOrderList(List<byte[]> sendBytesList) {
        // Binds the service the same way as sendSingleOrder, but passes the whole list to it.
        if (Global.udpService != null) {
            Global.udpService.setDevice(device);
            Global.udpService.setRecvHandler(handler);
            Global.udpService.sendOrderList(sendBytesList);
        }
    }


    /**
     * 修改工作模式
     */
    private void changeWorkMode() {
        // The prompt text is chosen from workModeState. On confirm, the opposite mode is sent: 1
        // when currently automatic, 2 otherwise. workModeState itself changes only when a reply 5
        // or a status packet arrives.
        String promptMsg = "";
        if (workModeState) {
            promptMsg = promptMsg + getString(R.string.gaiaa_device_gaiaamini_txt12);
        } else {
            promptMsg = promptMsg + getString(R.string.gaiaa_device_gaiaamini_txt11);
        }
        //弹一个框
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setMessage(promptMsg);
        builder.setTitle(getString(R.string.gaiaa_device_gaiaamini_txt14));
        //确定按钮
        builder.setPositiveButton(getString(R.string.system_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //根据当前模式切换
                        if (workModeState) {
                            sendSingleOrder(protocol.setWorkMode(1));
                        } else {
                            sendSingleOrder(protocol.setWorkMode(2));
                        }
                        dialog.dismiss();
                    }
                });
        //取消按钮
        builder.setNegativeButton(getString(R.string.system_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    /**
     * 打开或关闭flz
     */
    private void openCloseFlz() {
        // Both dialog buttons send a command: the positive one sends startFlz(16) and the negative
        // one sends startFlz(0).
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setMessage(getString(R.string.gaiaa_flz_txt11));
        builder.setTitle(getString(R.string.gaiaa_flz_txt10));
        //左键
        builder.setPositiveButton(getString(R.string.gaiaa_flz_txt3), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendSingleOrder(protocol.startFlz(16));
                dialog.dismiss();
            }
        });
        //右键
        builder.setNegativeButton(getString(R.string.gaiaa_flz_txt12), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendSingleOrder(protocol.startFlz(0));
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 修改设备权限-用户对设备的操控
     */
    private void changeDevicePermission(final DeviceBindUserListBean.DeviceBindUserInfo deviceBindUserInfo) {
        // Asks the server to make the chosen user the controller of this device.
        if (device != null) {
            //传userid信息，以键值对的方式
            RequestParams params = new RequestParams();
            params.put("devicesId", device.getDevicesid());
            params.put("userId", deviceBindUserInfo.getUserid());
            sPlantClient.post("/Admin/Apis/deviceTransferController", params, new sPlantJsonHttpResponseHandler() {
                @Override//成功
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // On success the local main control id changes at once, so ownership
                        // checks now follow the chosen user. The owner-only delete button and the
                        // badge are hidden, and the user list is reloaded, which sets the
                        // controller again from the first entry returned.
                        if (response.getInt("succeed") == 1) {
                            //更新主控用户
                            device.setMaincontrolid(deviceBindUserInfo.getUserid());
                            tv_abnCount.setVisibility(View.GONE);
                            imgBtn_delPlant.setVisibility(View.GONE);
                            //刷新用户列表
                            getUserList();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 询问是否修改设备权限给这个用户
     */
    private void askChangeDevicePermission(final DeviceBindUserListBean.DeviceBindUserInfo deviceBindUserInfo) {
        // Only asks for confirmation; the request is sent from the yes button.
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setMessage(getString(R.string.gaiaa_device_gaiaamini_txt16));
        builder.setTitle(getString(R.string.gaiaa_device_gaiaamini_txt17));
        builder.setPositiveButton(getString(R.string.system_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changeDevicePermission(deviceBindUserInfo);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.system_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * 询问是否要删除用户
     */
    private void askDeleteUser(final DeviceBindUserListBean.DeviceBindUserInfo deviceBindUserInfo) {
        // Only asks for confirmation; the unbinding request is sent from the yes button.
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setMessage(R.string.gaiaa_device_gaiaamini_txt18);
        builder.setTitle(R.string.gaiaa_device_gaiaamini_txt19);
        builder.setPositiveButton(getString(R.string.system_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteUser(deviceBindUserInfo);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.system_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * 删除用户与设备的绑定(解绑)
     */
    private void deleteUser(final DeviceBindUserListBean.DeviceBindUserInfo deviceBindUserInfo) {
        // On success only the user list is reloaded. A reply whose succeed is not 1 changes
        // nothing and shows no message.
        if (device != null) {
            RequestParams params = new RequestParams();
            params.put("devicesId", device.getDevicesid());
            params.put("userId", deviceBindUserInfo.getUserid());
            sPlantClient.post("/Admin/Apis/deleteBindDevice", params, new sPlantJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        //解绑成功后刷新用户列表
                        if (response.getInt("succeed") == 1) {
                            getUserList();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * 设置listview的高度
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        // An adapter is required. Each row is measured with MeasureSpec 0, which is UNSPECIFIED,
        // and the heights are summed with one divider between each pair of rows. For example,
        // three 60 px rows with 2 px dividers give 184 px, so every row fits without the list
        // scrolling itself.
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params
                .height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }


    /**
     * 拿到用户列表
     */
    private void getUserList() {
        // Requests the users bound to this device; needs sPlantClient, so it runs only after init.
        if (device != null) {
            RequestParams params = new RequestParams();
            params.put("devicesId", device.getDevicesid());
            sPlantClient.post("/Admin/Apis/getDeviceBindUserId", params, new sPlantJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        //如果请求成功
                        if (response.getInt("succeed") == 1) {
                            Gson gson = new Gson();
                            //解析json
                            DeviceBindUserListBean deviceBindUserListBean = gson.fromJson(response.toString(), DeviceBindUserListBean.class);
                            //拿取其中的userInfo
                            final List<DeviceBindUserListBean.DeviceBindUserInfo> deviceBindUserInfoList = deviceBindUserListBean.getDeviceBindUserInfo();
                            // The first user returned is taken as the controller and written to
                            // device, so the adapter's owner flag reflects that update. The row
                            // callbacks index into the captured list by position. An empty list
                            // leaves the previous adapter in place.
                            if (deviceBindUserInfoList != null && deviceBindUserInfoList.size() > 0) {
                                //以第一个用户作为主控用户
                                device.setMaincontrolid(deviceBindUserInfoList.get(0).getUserid());
                                final boolean isMainControl = isHaveMainControlPermission();
                                gaiaa_device_userList_adapter = new Gaiaa_Device_UserList_Adapter(getContext(), isMainControl, deviceBindUserInfoList);
                                //设置适配器
                                lv_userList.setAdapter(gaiaa_device_userList_adapter);
                                //根据子项设置列表高度
                                setListViewHeightBasedOnChildren(lv_userList);

                                gaiaa_device_userList_adapter.setOnRightItemClickListener(new Gaiaa_Device_UserList_Adapter.onRightItemClickListener() {
                                    //转移主控权限
                                    @Override
                                    public void onChangePermissionClick(int position) {
                                        askChangeDevicePermission(deviceBindUserInfoList.get(position));
                                    }

                                    //删除用户
                                    @Override
                                    public void onDeleteUserClick(int position) {
                                        askDeleteUser(deviceBindUserInfoList.get(position));
                                    }
                                });
                            }
                            //如果请求失败，则提示
                        } else {
                            if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * 删除植物
     */
    private void deletePlant() {

        // Needs curPlantInfo; the request is built only when the user confirms the dialog.
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setMessage(getString(R.string.gaiaa_device_gaiaamini_txt21));
        builder.setTitle(getString(R.string.gaiaa_device_gaiaamini_txt22));
        builder.setPositiveButton(getString(R.string.system_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RequestParams params = new RequestParams();
                params.put("userId", Global.user.getUserid());
                params.put("devPlantId", curPlantInfo.getDevplantid());
                sPlantClient.post("/Admin/Apis/deviceDeletePlant", params, new sPlantJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // succeed 1 clears the plant and shows the add-plant image. 0 shows
                            // the server's "message" text, and any other value or a parse error
                            // shows a generic failure.
                            if (response.getInt("succeed") == 1) {
                                tv_abnCount.setVisibility(View.GONE);
                                imgBtn_delPlant.setVisibility(View.GONE);
                                curPlantInfo = null;
                                //图片变为绑定植物图标
                                cImg_plantImg.setImageResource(R.mipmap.gaiaa_device_btn_addplant_defimg);
                            } else if (response.getInt("succeed") == 0) {
                                //删除失败
                                if (isAdded()) Toast.makeText(getContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_device_gaiaamini_txt25), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_device_gaiaamini_txt25), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.system_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View view) {
        // Edit, plant binding and deletion depend on controller ownership. Watering, mode, light
        // and QR actions do not check it here.
        switch (view.getId()) {
            case R.id.imgBtn_edit:
                //如果当前用户具有控制权
                if (isHaveMainControlPermission()) {
                    //如果当前处于编辑模式
                    if (isEditState) {
                        //通过EditText拿到设备名字
                        String deviceName = edt_deviceName.getText().toString().trim();
                        //名字长度不超过6时修改设备名，否则提示
                        if (deviceName.length() <= 6) {
                            // Length is checked after trimming: "  Basil  " becomes "Basil" (5
                            // characters) and is sent, while a seven-character name only shows a
                            // toast. An empty name also passes this check.
                            updateDeviceInfo(deviceName);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.gaiaa_device_gaiaamini_txt23), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        //进入编辑状态
                        isEditState = true;
                        imgBtn_edit.setImageResource(R.mipmap.gaiaa_btn_edit);
                        edt_deviceName.setBackgroundColor(Color.WHITE);
                        edt_deviceName.setTextColor(Color.BLACK);
                        tv_deviceName.setVisibility(View.GONE);
                        edt_deviceName.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.gaiaa_device_gaiaamini_txt24), Toast.LENGTH_SHORT).show();
                }
                break;
            //点击浇水按钮
            case R.id.imgBtn_water:
                // waterState holds the last device reply, so the button sends the opposite of what
                // the device last reported. Nothing changes on screen until the reply arrives.
                if (waterState) {
                    //关闭浇水
                    sendSingleOrder(protocol.setWaterState(0));
                } else {
                    sendSingleOrder(protocol.setWaterState(1));
                }
                break;
            case R.id.imgBtn_changeMode:
                changeWorkMode();
                break;
            case R.id.imgBtn_connectWifi:
                // Opens the network setup screen for the device; this page's state is left as it
                // is.
                Intent intent = new Intent(getContext(), Gaiaa_WifiConnect_Activity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.imgBtn_flz:
                openCloseFlz();
                break;
            case R.id.cImg_plantImg:
                //进入植物的详情界面
                if (curPlantInfo != null) {
                    if (device != null) {
                        // Opens the plant details with the plant ids and types, the device type
                        // and this page's fragmentTag, so that screen's PostRodWarnning events can
                        // come back to this page.
                        Intent plantIntent = new Intent(getContext(), Gaiaa_Plant_Activity.class);
                        plantIntent.putExtra("devplantId", curPlantInfo.getDevplantid());
                        plantIntent.putExtra("type", curPlantInfo.getType());
                        plantIntent.putExtra("deviceType", device.getType());
                        plantIntent.putExtra("fragmentTag", fragmentTag);
                        plantIntent.putExtra("postion", 0);
                        getContext().startActivity(plantIntent);
                    }
                } else {
                    //绑定植物
                    if (isHaveMainControlPermission()) {
                        // Without a plant, only the controller may bind one. The search screen
                        // receives the device id with mode 1 and pos 1, and a later AddPlant event
                        // fills curPlantInfo.
                        Intent addPlantIntent = new Intent(getActivity(), Gaiaa_PlantList_Search_Activity.class);
                        addPlantIntent.putExtra("devicesId", device.getDevicesid());
                        addPlantIntent.putExtra("mode", 1);
                        addPlantIntent.putExtra("pos", 1);
                        startActivity(addPlantIntent);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.gaiaa_device_gaiaamini_txt30), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            //删除绑定植物的按钮
            case R.id.imgBtn_delPlant:
                // Only the owner's long press makes the delete button visible, so ownership is not
                // checked again here.
                try {
                    deletePlant();
                } catch (Exception e) {
                }
                break;
            case R.id.rl_qrCode:
            case R.id.imgBtn_qr:
                // The QR popup reads the device's title and QR code, so it opens only when a
                // device is set.
                if (device != null) {
                    showDeviceQRCode();
                }
                break;
            //展开用户列表按钮和栏部分
            case R.id.img_userListSwitch:
            case R.id.rl_users:
                handleUserList();
                break;
            default:
                break;
        }
    }


    /**
     * 展示设备二维码
     */
    private void showDeviceQRCode() {
        //加载二维码布局
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.gaiaa_device_qrcode_activity, null);
        // A full-screen, focusable PopupWindow shows the device title and a 450 by 450 QR image
        // built from device.getQrcode(). Tapping the fl_bg background closes it.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        FrameLayout fl_bg = (FrameLayout) contentView.findViewById(R.id.fl_bg);
        TextView tv_deviceName = (TextView) contentView.findViewById(R.id.tv_deviceName);
        ImageView img_deviceQRCode = (ImageView) contentView.findViewById(R.id.img_deviceQRCode);
        //组件赋值
        tv_deviceName.setText(device.getDevicetitle());
        //二维码宽450高450
        QRImage qrImage = new QRImage(img_deviceQRCode, 450, 450);
        //创建二维码
        qrImage.createQRImage(device.getQrcode(), getContext());
        // The tap listener sits on the popup's background layer, so a tap anywhere on that layer
        // closes the popup.
        fl_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //取消
                popupWindow.dismiss();
            }
        });
        //显示弹窗
        popupWindow.showAsDropDown(contentView);
    }


    /**
     * 处理用户列表
     */
    private void handleUserList() {
        // The list's own visibility is the toggle state. Each time it opens, the users are fetched
        // again, so transfers and removals are shown.
        if (lv_userList.getVisibility() == View.GONE) {
            img_userListSwitch.setImageResource(R.mipmap.gaiaa_btn_openstate);
            lv_userList.setVisibility(View.VISIBLE);
            try {
                getUserList();
            } catch (Exception e) {
            }
        } else {
            lv_userList.setVisibility(View.GONE);
            img_userListSwitch.setImageResource(R.mipmap.gaiaa_btn_closestate);
        }
    }


    private SeekBar.OnSeekBarChangeListener skeeBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // One value is shared by both seek bars and holds the last progress reported by either of
        // them. It is sent when the user releases the bar.
        private int value = 0;

        //记录进度值
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            value = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        //拖动结束时发送指令
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // isPressed limits sending to user drags. For the time bar, the end hour is the start
            // plus 14, so progress 6 sends 6 to 20.
            if (seekBar.isPressed()) {
                if (seekBar.getId() == R.id.skBar_lightValue) {
                    sendSingleOrder(protocol.setLightValue(value));
                } else if (seekBar.getId() == R.id.skBar_lightTime) {
                    //结束时间为开始时间加14小时
                    sendSingleOrder(protocol.setLightTime(value, 14 + value));
                }
            }
        }
    };

    /**
     * 设置监听统一控制开关
     */
    private CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            //仅处理用户点击
            if (compoundButton.isPressed()) {
                // Only pressed buttons send, which filters out setChecked calls made while
                // applying replies. Light mode sends 2 when checked and 1 when unchecked. The
                // 24-hour switch sends 0 to 24 when turned on; when turned off, it sends the bar's
                // start hour to that hour plus 14. It also swaps the bar and the 24-hour image at
                // once.
                if (compoundButton.getId() == R.id.togBtn_lightMode) {//光照模式
                    if (isChecked) {
                        sendSingleOrder(protocol.setLightMode(2));
                    } else {
                        sendSingleOrder(protocol.setLightMode(1));
                    }
                } else if (compoundButton.getId() == R.id.togBtn_lightTimeSwitch) {//24小时光照开关
                    //开启24小时光照
                    if (isChecked) {
                        skBar_lightTime.setVisibility(View.GONE);
                        img_light24.setVisibility(View.VISIBLE);
                        sendSingleOrder(protocol.setLightTime(0, 24));
                    } else {//按进度条设置光照时间
                        skBar_lightTime.setVisibility(View.VISIBLE);
                        img_light24.setVisibility(View.GONE);
                        sendSingleOrder(protocol.setLightTime(skBar_lightTime.getProgress(), skBar_lightTime.getProgress() + 14));
                    }
                }
            }
        }
    };


    /**
     * Takes the new plant from the static AddPlant fields only when it is for this device and no
     * plant is shown yet. Only the image is updated here, not the badge.
     */
    public void onEventMainThread(AddPlant addPlant) {
        if (device.getDevicesid().equals(AddPlant.devicesId) && curPlantInfo == null) {
            curPlantInfo = AddPlant.plantInfo;
            Glide.with(getContext()).load(curPlantInfo.getImgurl()).dontAnimate().placeholder(R.mipmap.gaiaa_splant_ic_logo).into(cImg_plantImg);
        }
    }

    public void onEventMainThread(PostRodWarnning postRodWarnning) {
        try {
            // Events are matched by fragmentTag. Depending on the event, the badge becomes "1" or
            // is hidden and emptied. preferences is set only by isWarnning, and any exception here
            // is swallowed.
            if (postRodWarnning.fragmentTag.equals(fragmentTag)) {
                if (postRodWarnning.rodWarnning) {
                    tv_abnCount.setVisibility(View.VISIBLE);
                    tv_abnCount.setText("1");
                } else {
                    tv_abnCount.setVisibility(View.GONE);
                    tv_abnCount.setText("");
                }
                // Saves the current time under the plant's pid, which isWarnning later compares to
                // decide whether the badge may show.
                if (postRodWarnning.unRodWarnningCount > 0) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong(String.valueOf(curPlantInfo.getPid()), System.currentTimeMillis());
                    editor.apply();
                }
            }
        } catch (Exception e) {
        }
    }

    //注销事件总线
    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreateView, which runs only once per fragment because
        // the view is cached.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
