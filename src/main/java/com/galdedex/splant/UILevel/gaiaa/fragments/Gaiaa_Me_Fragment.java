/*
 * Shows the logged-in user's profile from the shared Global.user object and lets the user edit
 * nickname, sex and birthday, check in for points, and open the password, help, about, language,
 * video and shop screens. onCreateView inflates the layout once, caches every view in a field,
 * fills them from Global.user and routes all clicks to onClick, which dispatches on the view id.
 * The edit button toggles isEditState. The first press unlocks the fields, and the second press
 * checks the nickname and calls updateUserInfo. That method posts to the server and, only on
 * success, copies the values into Global.user and locks the form again. The sex field is kept
 * current by the radio group listener and read when saving, while userSign posts a check-in and
 * shows the returned total.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.DateTimeSelceted.DateTimeSet;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.DateTimeSelceted.SlideDateTimeListener;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.DateTimeSelceted.SlideDateTimePicker;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.System_LanguageSelect_Activity;
import com.galdedex.splant.UILevel.System_Web_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_AboutUs_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Login_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_UpdatePsw_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Videos_Activity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_Me_Fragment extends Fragment implements View.OnClickListener {
    private View mView;
    private CircleImageView cImg_plantImg; //头像
    private EditText edt_nickName;  //昵称框
    private TextView tv_nickName; //昵称字符
    private ImageButton imgBtn_edit; //编辑用户昵称按钮
    private RelativeLayout rl_score; //积分一排,点击可显示隐藏
    private RadioGroup rdg_sex; //性别
    private RadioButton rdb_sex_men; //男
    private RadioButton rdb_sex_women; //女
    /**
     * Sex code: 1 for the rdb_sex_men button and 2 for any other choice. It mirrors
     * Global.user.getSex() on load and is the value updateUserInfo sends.
     */
    private int sex=1; //默认为男
    private TextView tv_mob; //手机号
    private TextView tv_birthday; //生日,默认当前日期
    private ImageButton imgBtn_sign;  //签到图标
    private TextView tv_score;//用户积分
    private LinearLayout ll_scoreRange; //积分区域
    private ImageButton imgBtn_score_switch;  //积分可显示隐藏的按钮
    private RelativeLayout rl_shop; //商城链接区域
    private RelativeLayout rl_updatePsw; //修改密码
    private View v_updatePsw ; //修改密码下面的横线,与修改密码一起隐藏
    private RelativeLayout rl_questions; //常见问题
    private RelativeLayout rl_about; //关于盖娅
    private RelativeLayout rl_language; //语言切换
    private RelativeLayout rl_course; //产品使用视频
    private Button btn_loginOut; //注销登录
    /**
     * False shows the nickname as plain text with the radios locked. True shows the edit field and
     * lets the birthday picker open. It goes back to false only after a successful server update.
     */
    private boolean isEditState=false; //编辑状态
    /**
     * Tracks whether ll_scoreRange is visible. The switch button and the score row flip it the
     * same way, so the two stay consistent.
     */
    private boolean scoreRangeVis=true; //显示积分范围
    private sPlantAsyncHttpClient sPlantClient;//网络请求客户端

    private TextView en_Gender;
    private TextView en_Phone;
    private TextView en_Birthday;
    private TextView tv_txt1;
    private TextView tv_txt2;
    private TextView tv_txt3;


    //日期格式
    private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 日期选择器监听事件
     */
    private SlideDateTimeListener slideDateTimeListener=new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            // Writes the picked date in the same yyyy-MM-dd pattern the birthday click parses, so
            // reopening the picker starts on the chosen date.
            tv_birthday.setText(sdf.format(date));
        }
        @Override
        public void onDateTimeCancel() {

        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated tree is kept in mView. When the view is recreated, the same tree is
        // returned and nothing is read from Global.user again, so the fields are filled only once
        // per fragment instance.
        if(mView==null){
            mView=inflater.inflate(R.layout.gaiaa_me_fragment, null);
            cImg_plantImg=(CircleImageView)mView.findViewById(R.id.cImg_plantImg);
            edt_nickName=(EditText)mView.findViewById(R.id.edt_nickName);
            tv_nickName=(TextView)mView.findViewById(R.id.tv_nickName);
            imgBtn_edit=(ImageButton)mView.findViewById(R.id.imgBtn_edit);
            rl_score=(RelativeLayout)mView.findViewById(R.id.rl_score);
            rdg_sex=(RadioGroup)mView.findViewById(R.id.rdg_sex);
            rdb_sex_men=(RadioButton)mView.findViewById(R.id.rdb_sex_men);
            rdb_sex_women=(RadioButton)mView.findViewById(R.id.rdb_sex_women);
            tv_mob=(TextView)mView.findViewById(R.id.tv_mob);
            tv_birthday=(TextView)mView.findViewById(R.id.tv_birthday);
            imgBtn_sign=(ImageButton)mView.findViewById(R.id.imgBtn_sign);
            tv_score=(TextView)mView.findViewById(R.id.tv_score);
            ll_scoreRange=(LinearLayout)mView.findViewById(R.id.all_scoreRange);
            imgBtn_score_switch=(ImageButton)mView.findViewById(R.id.imgBtn_score_switch);
            rl_shop=(RelativeLayout)mView.findViewById(R.id.rl_shop);
            rl_updatePsw=(RelativeLayout)mView.findViewById(R.id.rl_updatePsw);
            rl_questions=(RelativeLayout)mView.findViewById(R.id.rl_questions);
            rl_about=(RelativeLayout)mView.findViewById(R.id.rl_about);
            rl_language=(RelativeLayout)mView.findViewById(R.id.rl_language);
            rl_course=(RelativeLayout)mView.findViewById(R.id.rl_course);
            btn_loginOut=(Button)mView.findViewById(R.id.btn_loginOut);

            en_Gender=(TextView)mView.findViewById(R.id.en_Gender);
            en_Phone=(TextView)mView.findViewById(R.id.en_Phone);
            en_Birthday=(TextView)mView.findViewById(R.id.en_Birthday);
            tv_txt1=(TextView)mView.findViewById(R.id.tv_txt1);
            tv_txt2=(TextView)mView.findViewById(R.id.tv_txt2);
            tv_txt3=(TextView)mView.findViewById(R.id.tv_txt3);
            v_updatePsw=mView.findViewById(R.id.v_updatePsw);

            imgBtn_edit.setOnClickListener(this);
            tv_birthday.setOnClickListener(this);
            imgBtn_score_switch.setOnClickListener(this);
            imgBtn_sign.setOnClickListener(this);
            rl_updatePsw.setOnClickListener(this);
            rl_questions.setOnClickListener(this);
            rl_about.setOnClickListener(this);
            btn_loginOut.setOnClickListener(this);
            rl_score.setOnClickListener(this);
            rl_shop.setOnClickListener(this);
            rl_language.setOnClickListener(this);
            rl_course.setOnClickListener(this);

            // Shared singleton client, used by both updateUserInfo and userSign.
            sPlantClient=sPlantAsyncHttpClient.getInstance();

            //性别单选按钮事件
            rdg_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Registered before the initial setChecked calls below, so those calls run it
                    // too. With a user present it gives the same value that the explicit
                    // assignments set.
                    if(Global.user!=null){
                        if(checkedId==R.id.rdb_sex_men){
                            sex=1;
                        }else{
                            sex=2;
                        }
                    }
                }
            });
            // Without a logged-in user, the views keep their layout defaults and sex stays 1.
            if(Global.user!=null){
                //设置用户信息
                if(Global.user.getSex()==1){
                    // Only the radio matching the stored sex stays enabled, so the other cannot be
                    // picked until edit mode enables both.
                    rdb_sex_men.setChecked(true);
                    rdb_sex_men.setEnabled(true);
                    rdb_sex_women.setEnabled(false);
                    rdb_sex_women.setChecked(false);
                    sex=1;
                }else{
                    rdb_sex_women.setChecked(true);
                    rdb_sex_women.setEnabled(true);
                    rdb_sex_men.setChecked(false);
                    rdb_sex_men.setEnabled(false);
                    sex=2;
                }
                // An empty avatar string skips loading and leaves the layout's image. Otherwise
                // Glide shows the placeholder until the URL loads.
                if(!Global.user.getAvatar().equals("")){
                    Glide.with(this)
                            .load(Global.user.getAvatar())
                            .dontAnimate()
                            .placeholder(R.mipmap.gaiaa_me_ic_head)
                            .into(cImg_plantImg);
                }
                String nickName=Global.user.getNickname();
                String mobile=Global.user.getMobile();
                String birthady=Global.user.getBirthday();
                String score = String.valueOf(Global.user.getVantages());
                //如果后台生日没有值,默认获取当前日期
                if(birthady==null || birthady.equals("")){
                    birthady=System_Util.getSystemCurrentTime("yyyy-MM-dd");
                }
                // Example: "19900512" has no dash and is 8 long, so it becomes "1990" + "-" + "05"
                // + "-" + "12" = "1990-05-12", the pattern sdf parses. Strings shorter than 8, or
                // ones that already contain a dash, are shown unchanged.
                if(birthady!=null && birthady.length()>=8){
                    //判断日期是否带- 如果不带默认增加
                    if(!birthady.contains("-")){
                        birthady=birthady.substring(0,4)+"-"+birthady.substring(4,6)+"-"+birthady.substring(6,birthady.length());
                    }
                }
                tv_nickName.setText(nickName);
                tv_nickName.setVisibility(View.VISIBLE);
                edt_nickName.setVisibility(View.GONE);
                // The edit field is pre-filled with the same nickname but stays hidden until edit
                // mode.
                edt_nickName.setText(nickName);
                tv_mob.setText(mobile);
                tv_birthday.setText(birthady);
                tv_score.setText(score);
                // The password row and its divider line are hidden whenever Global.loginType is
                // above zero.
                if(Global.loginType>0){//隐藏修改密码
                    rl_updatePsw.setVisibility(View.GONE);
                    v_updatePsw.setVisibility(View.GONE);
                }
            }
            // Language is read only here, when the view is first built. Switching language later
            // does not rerun these checks on the cached view.
            hideChineseTxt();
            hideEnglishTxt();
        }
        return mView;
    }



    /**
     * 根据多语言隐藏中文
     * 如果是英文环境
     */
    private void hideChineseTxt(){
        // Hides the three tv_txt labels only when Global.language is 2.
        if(Global.language==2 ){
            tv_txt1.setVisibility(View.GONE);
            tv_txt2.setVisibility(View.GONE);
            tv_txt3.setVisibility(View.GONE);
        }
    }

    /**
     * 根据多语言隐藏英文
     * 如果不是中文,和英文环境
     */
    private void hideEnglishTxt(){
        // Hides the en_ labels for any language value other than 1 or 2. With 1 neither method
        // hides anything, and with 2 only the tv_txt labels go.
        if(Global.language!=1 && Global.language!=2){
            en_Gender.setVisibility(View.GONE);
            en_Phone.setVisibility(View.GONE);
            en_Birthday.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            /*注销登录*/
            case R.id.btn_loginOut:
                // Clears the in-memory session first, then persists the logged-out state to the
                // "User" preferences under the keys isLogioned and token. apply() writes them
                // asynchronously.
                Global.token="";
                Global.user=null;
                Global.isLogined=false;
                //将注销状态保存到本地
                SharedPreferences preferences = getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isLogioned",Global.isLogined);
                editor.putString("token", Global.token);
                editor.apply();
                // 退出后自动跳回登录界面
                Intent loginOutIntent=new Intent(getActivity(),Gaiaa_Login_Activity.class);
                // Opens the login screen and finishes the host activity, so Back does not return
                // to this profile.
                getActivity().startActivity(loginOutIntent);
                getActivity().finish();
                break;
            /*启用编辑*/
            case R.id.imgBtn_edit:
                if(Global.user!=null){
                    // First press: swaps the text label for the edit field, enables both radios,
                    // recolours the field and switches the icon. Setting isEditState also lets the
                    // birthday click open the picker.
                    if(!isEditState){
                        tv_nickName.setVisibility(View.GONE);
                        edt_nickName.setVisibility(View.VISIBLE);
                        rdb_sex_men.setEnabled(true);
                        rdb_sex_women.setEnabled(true);
                        edt_nickName.setBackgroundColor(Color.WHITE);
                        edt_nickName.setTextColor(Color.BLACK);
                        isEditState=true;
                        imgBtn_edit.setImageResource(R.mipmap.gaiaa_btn_edit);
                    }else{//保存
                        //判断内容长度是否小于32
                        String nickName=edt_nickName.getText().toString();
                        // The length is measured before trimming. A 31-character name is sent,
                        // while 32 or more shows the toast and leaves the form in edit mode.
                        if(nickName.length()<32){
                            updateUserInfo();
                        }else{
                            Toast.makeText(getContext(),getString(R.string.gaiaa_register_txt13),Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            /*启用日期编辑控件*/
            case R.id.tv_birthday:
                try{
                    // The picker opens only in edit mode and starts on the date currently shown.
                    // If the text does not parse, sdf throws, the catch swallows it and no picker
                    // appears.
                    if(isEditState){
                        Date birthdayDate=sdf.parse(tv_birthday.getText().toString());
                        // A static picker setting, set to DATE each time before the builder runs.
                        DateTimeSet.dateTimeType= DateTimeSet.DateTimeType.DATE;
                        new SlideDateTimePicker.Builder(getFragmentManager())
                                .setListener(slideDateTimeListener)
                                .setInitialDate(birthdayDate)
                                .setTheme(2)
                                .build()
                                .show();
                    }
                }catch (Exception e){

                }
                break;
            /*隐藏显示积分区域*/
            case R.id.imgBtn_score_switch:
                // Same toggle as the rl_score case. Both flip scoreRangeVis together with the
                // visibility and the icon.
                if(scoreRangeVis){
                    ll_scoreRange.setVisibility(View.GONE);
                    scoreRangeVis=false;
                    imgBtn_score_switch.setImageResource(R.mipmap.gaiaa_btn_closestate);
                }else{
                    ll_scoreRange.setVisibility(View.VISIBLE);
                    scoreRangeVis=true;
                    imgBtn_score_switch.setImageResource(R.mipmap.gaiaa_btn_openstate);
                }
                break;

            /*积分签到*/
            case R.id.imgBtn_sign:
                // Check-in needs a user id, so nothing happens when logged out.
                if(Global.user!=null){
                    userSign();
                }
                break;
            /*积分商城*/
            case R.id.rl_shop:
                // Opens the shop in a browser only when both the user and the shopping URL are
                // non-null.
                if(Global.user!=null && Global.user.getShoppingurl()!=null){
                    //打开浏览器
                    System_Util.openUrlBrowser(Global.user.getShoppingurl(),getContext());
                }
                break;
            /*隐藏显示积分区域隐藏显示积分图标*/
            case R.id.rl_score:
                // Tapping the whole score row has the same effect as the switch button.
                if(scoreRangeVis){
                    ll_scoreRange.setVisibility(View.GONE);
                    scoreRangeVis=false;
                    imgBtn_score_switch.setImageResource(R.mipmap.gaiaa_btn_closestate);
                }else{
                    ll_scoreRange.setVisibility(View.VISIBLE);
                    scoreRangeVis=true;
                    imgBtn_score_switch.setImageResource(R.mipmap.gaiaa_btn_openstate);
                }
                break;
            /*修改账户密码*/
            case R.id.rl_updatePsw:
                Intent updatePswIntent=new Intent(getContext(),Gaiaa_UpdatePsw_Activity.class);
                getActivity().startActivity(updatePswIntent);
                break;
            /*切换语言*/
            case R.id.rl_language:
                // Language choice happens in another activity. This fragment's label hiding
                // reflects the language only at first inflation.
                intent=new Intent(getContext(), System_LanguageSelect_Activity.class);
                startActivity(intent);
                break;
            /*产品使用视频*/
            case R.id.rl_course:
                Intent intent_videos=new Intent(getContext(), Gaiaa_Videos_Activity.class);
                startActivity(intent_videos);
                break;
            /*关于盖娅*/
            case R.id.rl_about:
                Intent aboutIntent=new Intent(getContext(),Gaiaa_AboutUs_Activity.class);
                getActivity().startActivity(aboutIntent);
                break;
            /*问题栏目*/
            case R.id.rl_questions:
                if(Global.user!=null){
                    // Example: for user id 42 and language 2, the URL is the server URL followed
                    // by "/Home/Help/index.html?user=42&lang=2". It is passed to the web activity
                    // along with a title.
                    String url=sPlantAsyncHttpClient.getInstance().getServerUrl()+"/Home/Help/index.html?user="+Global.user.getUserid()+"&lang="+Global.language;
                    Intent helpIntent=new Intent(getActivity(),System_Web_Activity.class);
                    helpIntent.putExtra("url",url);
                    helpIntent.putExtra("title",getString(R.string.gaiaa_me_txt8));
                    getActivity().startActivity(helpIntent);
                }
                break;
        }
    }

    /**
     * 更新用户信息
     *
     */
    private void updateUserInfo(){
        // Values are read from the views when saving and held in finals, including a copy of sex,
        // so the callback stores into Global.user exactly what was sent. The nickname is trimmed
        // here.
        final String nickName=edt_nickName.getText().toString().trim();
        final String birthday=tv_birthday.getText().toString();
        final String mobile=tv_mob.getText().toString();
        final int sex=this.sex;
        RequestParams params = new RequestParams();
        // Global.user must be non-null here; the only caller checks it before calling.
        params.put("userId",Global.user.getUserid());
        params.put("nickName",nickName);
        params.put("mobile",mobile);
        params.put("sex",sex);
        params.put("birthday",birthday);
        // Asynchronous post. The form stays in edit mode until the response arrives.
        sPlantClient.post("/Admin/Apis/UsersUpdateInfo", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A "succeed" value of 1 means the server saved it. Nickname, sex and birthday
                    // are copied into Global.user, and the form returns to its read-only look.
                    // Mobile is not written back because this screen never edits it.
                    if(response.getInt("succeed")==1){//修改成功
                        Global.user.setNickname(nickName);
                        Global.user.setSex(sex);
                        Global.user.setBirthday(birthday);
                        tv_nickName.setVisibility(View.VISIBLE);
                        tv_nickName.setText(nickName);
                        edt_nickName.setVisibility(View.GONE);
                        // Hides the soft keyboard that the edit field may have opened.
                        System_Util.hideInput(getContext(),edt_nickName);
                        rdb_sex_men.setEnabled(false);
                        rdb_sex_women.setEnabled(false);
                        // Restores the read-only colours, replacing the white background and black
                        // text set on entering edit mode.
                        edt_nickName.setBackgroundColor(getResources().getColor(R.color.system_appBg));
                        edt_nickName.setTextColor(getResources().getColor(R.color.gaiaa_font_maincolor));
                        imgBtn_edit.setImageResource(R.mipmap.gaiaa_btn_unedit);
                        isEditState=false;
                    }else if (response.getInt("succeed")==0) {//修改失败
                        if(isAdded()) Toast.makeText(getContext(),getString(R.string.gaiaa_update_failure_txt),Toast.LENGTH_SHORT).show();
                    }else{//修改失败
                        if(isAdded()) Toast.makeText(getContext(),getString(R.string.gaiaa_update_failure_txt),Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    if(isAdded()) Toast.makeText(getContext(),getString(R.string.gaiaa_update_failure_txt),Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // HTTP or network failure shows the generic request error, again only while
                // attached.
                if(isAdded()) Toast.makeText(getContext(),getString(R.string.system_request_error),Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * 签到
     */
    private void userSign(){
        RequestParams params = new RequestParams();
        // Global.user must be non-null; the sign click checks this before calling.
        params.put("userId",Global.user.getUserid());
        params.put("type",3);
        sPlantClient.post("/Admin/Apis/UsersPoints", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String msg;
                    if(response.getInt("succeed")==1){//签到成功
                        // Only the label changes to the returned totalPoints. Global.user keeps
                        // its earlier point count.
                        tv_score.setText(response.getString("totalPoints"));
                    }else if (response.getInt("succeed")==0) {//签到失败
                        msg=response.getString("message");
                        if(isAdded()) Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){

                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Request failure shows the generic error toast when the fragment is still
                // attached.
                if(isAdded()) Toast.makeText(getContext(),getString(R.string.system_request_error),Toast.LENGTH_SHORT).show();
            }
        });
    }
}
