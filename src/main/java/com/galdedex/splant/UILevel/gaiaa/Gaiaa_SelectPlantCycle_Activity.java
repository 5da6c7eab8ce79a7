/*
 * Adds a plant to one slot of a device, at a growth stage the user chooses. It reads the plant,
 * the device id and the slot position from the launching intent. It shows the plant's image and
 * name and puts one of three five-icon sets on the five radio buttons, chosen by plant type. On
 * confirm, the checked button is mapped to a stage from 1 to 5 and posted with the device, user,
 * slot and plant ids. A successful response is parsed into PlantBean and announced through an
 * EventBus AddPlant event carrying the device id, and the screen then closes.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.PlantBean;
import com.galdedex.splant.ModelLevel.PlantListBean;
import com.galdedex.splant.ModelLevel.event.AddPlant;
import com.galdedex.splant.R;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 选择植物成长周期界面
 */
public class Gaiaa_SelectPlantCycle_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {
    private Button btn_goBack;
    private CircleImageView cImg_plantImg;
    private TextView tv_plantName;//植物名称
    private RadioButton rdo_cycle0;
    private RadioButton rdo_cycle1;
    private RadioButton rdo_cycle2;
    private RadioButton rdo_cycle3;
    private RadioButton rdo_cycle4;
    private TextView tv_enter;



    private sPlantAsyncHttpClient sPlantClient;

    /**
     * Deserialized from the "plantInfo" extra. If it is null, the image, name and icons are left
     * as the layout defines them.
     */
    private PlantListBean.PlantItemInfo plantItemInfo;
    /**
     * Read from the "pos" extra with a default of 1, and sent as "holdId".
     */
    private int pos;//植物在盆景中的位置
    /**
     * Sent with the request and put into the AddPlant event, so subscribers can tell which device
     * received the plant.
     */
    private String devicesId;//植物所在的盆景的ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_selectplantcycle_activity);
        //控件初始化
        btn_goBack = (Button) findViewById(R.id.btn_goBack);
        cImg_plantImg=(CircleImageView)findViewById(R.id.cImg_plantImg);
        tv_plantName = (TextView) findViewById(R.id.tv_plantName);
        tv_enter=(TextView)findViewById(R.id.tv_enter);
        rdo_cycle0=(RadioButton)findViewById(R.id.rdo_cycle0);
        rdo_cycle1=(RadioButton)findViewById(R.id.rdo_cycle1);
        rdo_cycle2=(RadioButton)findViewById(R.id.rdo_cycle2);
        rdo_cycle3=(RadioButton)findViewById(R.id.rdo_cycle3);
        rdo_cycle4=(RadioButton)findViewById(R.id.rdo_cycle4);
        //网络请求
        sPlantClient = sPlantAsyncHttpClient.getInstance();
        //接收数据
        plantItemInfo = (PlantListBean.PlantItemInfo) getIntent().getSerializableExtra("plantInfo");
        devicesId = getIntent().getStringExtra("devicesId");
        pos = getIntent().getIntExtra("pos", 1);
        //显示数据
        if (plantItemInfo != null) {
            // The logo placeholder is shown until the remote image arrives. dontAnimate swaps the
            // image in without a transition.
            Glide.with(this)
                    .load(plantItemInfo.getImgurl())
                    .dontAnimate()
                    .placeholder(R.mipmap.gaiaa_me_ic_logo)
                    .into(cImg_plantImg);
            tv_plantName.setText(plantItemInfo.getPlantname());
            // Type 1 gets the flower icons, 2 the foliage icons and 3 the fruit icons. Any other
            // type leaves the buttons' drawables unchanged.
            if(plantItemInfo.getType()==1){//花成长周期
                Drawable cycleIcon0=getResources().getDrawable(R.mipmap.gaiaa_ic_flower0);
                // setCompoundDrawables draws using the drawable's own bounds, so the bounds are
                // set to its minimum size first. Without them the icon would have no size and
                // would not show.
                cycleIcon0.setBounds(0,0,cycleIcon0.getMinimumWidth(),cycleIcon0.getMinimumHeight());
                // The icon goes in the third position, which is the right side of the radio button
                // text.
                rdo_cycle0.setCompoundDrawables(null,null,cycleIcon0,null);

                Drawable cycleIcon1=getResources().getDrawable(R.mipmap.gaiaa_ic_flower1);
                cycleIcon1.setBounds(0,0,cycleIcon1.getMinimumWidth(),cycleIcon1.getMinimumHeight());
                rdo_cycle1.setCompoundDrawables(null,null,cycleIcon1,null);

                Drawable cycleIcon2=getResources().getDrawable(R.mipmap.gaiaa_ic_flower2);
                cycleIcon2.setBounds(0,0,cycleIcon2.getMinimumWidth(),cycleIcon2.getMinimumHeight());
                rdo_cycle2.setCompoundDrawables(null,null,cycleIcon2,null);

                Drawable cycleIcon3=getResources().getDrawable(R.mipmap.gaiaa_ic_flower3);
                cycleIcon3.setBounds(0,0,cycleIcon3.getMinimumWidth(),cycleIcon3.getMinimumHeight());
                rdo_cycle3.setCompoundDrawables(null,null,cycleIcon3,null);

                Drawable cycleIcon4=getResources().getDrawable(R.mipmap.gaiaa_ic_flower4);
                cycleIcon4.setBounds(0,0,cycleIcon4.getMinimumWidth(),cycleIcon4.getMinimumHeight());
                rdo_cycle4.setCompoundDrawables(null,null,cycleIcon4,null);
            }else if(plantItemInfo.getType()==2) {//叶成长周期
                // Same bounds-then-attach pattern as the flower set, using the foliage icons.
                Drawable cycleIcon0 = getResources().getDrawable(R.mipmap.gaiaa_ic_foliage0);
                cycleIcon0.setBounds(0, 0, cycleIcon0.getMinimumWidth(), cycleIcon0.getMinimumHeight());
                rdo_cycle0.setCompoundDrawables(null, null, cycleIcon0, null);

                Drawable cycleIcon1 = getResources().getDrawable(R.mipmap.gaiaa_ic_foliage1);
                cycleIcon1.setBounds(0, 0, cycleIcon1.getMinimumWidth(), cycleIcon1.getMinimumHeight());
                rdo_cycle1.setCompoundDrawables(null, null, cycleIcon1, null);

                Drawable cycleIcon2 = getResources().getDrawable(R.mipmap.gaiaa_ic_foliage2);
                cycleIcon2.setBounds(0, 0, cycleIcon2.getMinimumWidth(), cycleIcon2.getMinimumHeight());
                rdo_cycle2.setCompoundDrawables(null, null, cycleIcon2, null);

                Drawable cycleIcon3 = getResources().getDrawable(R.mipmap.gaiaa_ic_foliage3);
                cycleIcon3.setBounds(0, 0, cycleIcon3.getMinimumWidth(), cycleIcon3.getMinimumHeight());
                rdo_cycle3.setCompoundDrawables(null, null, cycleIcon3, null);

                Drawable cycleIcon4 = getResources().getDrawable(R.mipmap.gaiaa_ic_foliage4);
                cycleIcon4.setBounds(0, 0, cycleIcon4.getMinimumWidth(), cycleIcon4.getMinimumHeight());
                rdo_cycle4.setCompoundDrawables(null, null, cycleIcon4, null);
            }else if(plantItemInfo.getType()==3){//果成长周期
                // Same pattern with the fruit icons. Buttons 0 to 4 always get icons 0 to 4 in
                // matching order.
                Drawable cycleIcon0 = getResources().getDrawable(R.mipmap.gaiaa_ic_fruit0);
                cycleIcon0.setBounds(0, 0, cycleIcon0.getMinimumWidth(), cycleIcon0.getMinimumHeight());
                rdo_cycle0.setCompoundDrawables(null, null, cycleIcon0, null);

                Drawable cycleIcon1 = getResources().getDrawable(R.mipmap.gaiaa_ic_fruit1);
                cycleIcon1.setBounds(0, 0, cycleIcon1.getMinimumWidth(), cycleIcon1.getMinimumHeight());
                rdo_cycle1.setCompoundDrawables(null, null, cycleIcon1, null);

                Drawable cycleIcon2 = getResources().getDrawable(R.mipmap.gaiaa_ic_fruit2);
                cycleIcon2.setBounds(0, 0, cycleIcon2.getMinimumWidth(), cycleIcon2.getMinimumHeight());
                rdo_cycle2.setCompoundDrawables(null, null, cycleIcon2, null);

                Drawable cycleIcon3 = getResources().getDrawable(R.mipmap.gaiaa_ic_fruit3);
                cycleIcon3.setBounds(0, 0, cycleIcon3.getMinimumWidth(), cycleIcon3.getMinimumHeight());
                rdo_cycle3.setCompoundDrawables(null, null, cycleIcon3, null);

                Drawable cycleIcon4 = getResources().getDrawable(R.mipmap.gaiaa_ic_fruit4);
                cycleIcon4.setBounds(0, 0, cycleIcon4.getMinimumWidth(), cycleIcon4.getMinimumHeight());
                rdo_cycle4.setCompoundDrawables(null, null, cycleIcon4, null);
            }
        }
        //监听器注册
        btn_goBack.setOnClickListener(this);
        tv_enter.setOnClickListener(this);
    }

    /**
     * 确认
     */
    private void enter() {
        //所选成长周期
        int cycle;
        // The checked button maps to a 1-based stage: rdo_cycle0 gives 1 and rdo_cycle2 gives 3.
        // The final else covers rdo_cycle4 and also the case where no button is checked, both
        // giving 5.
        if(rdo_cycle0.isChecked()){
            cycle=1;
        }else if(rdo_cycle1.isChecked()){
            cycle=2;
        }else if(rdo_cycle2.isChecked()){
            cycle=3;
        }else if(rdo_cycle3.isChecked()){
            cycle=4;
        }else{
            cycle=5;
        }
        //创建请求参数实例
        RequestParams params = new RequestParams();
        params.put("devicesId", devicesId);
        // Global.user is dereferenced here, so a logged-in user must be set before confirming.
        params.put("userId", Global.user.getUserid());
        params.put("holdId", pos);
        // plantItemInfo is dereferenced here, so this call relies on the "plantInfo" extra having
        // been present.
        params.put("plantId", plantItemInfo.getWid());
        params.put("cycle",cycle);
        //开始请求
        sPlantClient.post("/Admin/Apis/deviceAddPlantByPlant", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("succeed") == 1) {//添加成功
                        Gson gson = new Gson();
                        // The whole response is mapped onto PlantBean, and only its plant info is
                        // forwarded in the event.
                        PlantBean plantBean = gson.fromJson(response.toString(), PlantBean.class);//Json转为Java对象
                        //发布一个事件
                        EventBus.getDefault().post(new AddPlant(plantBean.getPlantInfo(), devicesId));
                        finish();
                    } else if (response.getInt("succeed") == 0) {//添加失败
                        Toast.makeText(Gaiaa_SelectPlantCycle_Activity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {//数据解析异常
                    // Parse errors are only printed, with no message to the user, and the screen
                    // stays open for another attempt.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Transport failure shows the shared request-error toast. The chosen stage is
                // kept, so confirming again resends.
                Toast.makeText(Gaiaa_SelectPlantCycle_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen without a request. Only tv_enter triggers the add call.
        switch (v.getId()) {
            case R.id.btn_goBack://后退
                finish();
                break;
            case R.id.tv_enter://确认
                enter();
                break;
        }
    }
}
