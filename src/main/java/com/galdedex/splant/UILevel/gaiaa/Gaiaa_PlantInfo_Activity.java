/*
 * Shows the detail page of one plant. onCreate binds the views, tints the background from the
 * typeId extra and, when the plantId extra is positive, posts it to the getPlantWiki endpoint. A
 * response whose succeed field is 1 is mapped by Gson into PlantInfoBean and stored in a field.
 * showResult then fills the name, image, air readings, two five-icon soil gauges and the
 * introduction from the first entry. The buy button reads that same stored bean, so it only opens
 * a browser after a response has arrived that has an entry with a non-empty shopping URL.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.PlantInfoBean;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.JustifyTextView.JustifyTextView;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.Utils.sPlantUitl;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_PlantInfo_Activity extends Gaiaa_Base_Activity implements View.OnClickListener{
    private Button btn_goBack;
    private TextView tv_plantTypeName;
    private CircleImageView cImg_plantImg;
    private TextView tv_plantName;
    private TextView tv_plantName_na;
    private TextView tv_humidity;
    private TextView tv_temp;
    private Button btn_buyPlant;
    /**
     * Soil humidity gauge, icons 0 to 4. showSoilHumState swaps in the normal image from index 0
     * upward; icons past the level keep whatever image the layout gives them.
     */
    private ImageView img_soilhum0;
    private ImageView img_soilhum1;
    private ImageView img_soilhum2;
    private ImageView img_soilhum3;
    private ImageView img_soilhum4;
    /**
     * Soil nutrition gauge, filled the same way by showSoilNutState.
     */
    private ImageView img_soilnut0;
    private ImageView img_soilnut1;
    private ImageView img_soilnut2;
    private ImageView img_soilnut3;
    private ImageView img_soilnut4;
    private LinearLayout ll_plantbg;
    private JustifyTextView jtv_plantIntroduce;

    private sPlantAsyncHttpClient sPlantClient;
    /**
     * Null until a successful response is decoded; onClick checks it before reading the shopping
     * URL.
     */
    private PlantInfoBean plantInfoBean;
    /**
     * Read from the typeName extra and shown as the heading only once showResult runs, so it stays
     * unset while the request is pending.
     */
    private String typeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_plantinfo_activity);
        System_Util.configLanguage(this);
        btn_goBack=(Button)findViewById(R.id.btn_goBack);
        tv_plantTypeName=(TextView)findViewById(R.id.tv_plantTypeName);
        cImg_plantImg=(CircleImageView)findViewById(R.id.cImg_plantImg);
        tv_plantName=(TextView)findViewById(R.id.tv_plantName);
        tv_plantName_na=(TextView)findViewById(R.id.tv_plantName_na);
        tv_humidity=(TextView)findViewById(R.id.tv_humidity);
        tv_temp=(TextView)findViewById(R.id.tv_temp);
        btn_buyPlant=(Button)findViewById(R.id.btn_buyPlant);
        img_soilhum0=(ImageView)findViewById(R.id.img_soilhum0);
        img_soilhum1=(ImageView)findViewById(R.id.img_soilhum1);
        img_soilhum2=(ImageView)findViewById(R.id.img_soilhum2);
        img_soilhum3=(ImageView)findViewById(R.id.img_soilhum3);
        img_soilhum4=(ImageView)findViewById(R.id.img_soilhum4);
        img_soilnut0=(ImageView)findViewById(R.id.img_soilnut0);
        img_soilnut1=(ImageView)findViewById(R.id.img_soilnut1);
        img_soilnut2=(ImageView)findViewById(R.id.img_soilnut2);
        img_soilnut3=(ImageView)findViewById(R.id.img_soilnut3);
        img_soilnut4=(ImageView)findViewById(R.id.img_soilnut4);
        jtv_plantIntroduce=(JustifyTextView)findViewById(R.id.jtv_plantIntroduce);
        ll_plantbg=(LinearLayout)findViewById(R.id.ll_plantbg);
        btn_goBack.setOnClickListener(this);
        btn_buyPlant.setOnClickListener(this);
        Intent intent=getIntent();
        if(intent!=null)
        {
            // A missing plantId extra defaults to 0, which skips the request below and leaves the
            // page with only the layout defaults and the background colour.
            int plantId=intent.getIntExtra("plantId",0);
            typeName=intent.getStringExtra("typeName");
            int typeId=intent.getIntExtra("typeId",0);
            // getBgColor yields a colour resource id that is resolved here. A missing typeId
            // defaults to 0 and still picks a colour.
            ll_plantbg.setBackgroundColor(this.getResources().getColor(sPlantUitl.getBgColor(typeId)));
            if(plantId>0)
            {
                getPlantInfo(plantId);
            }
        }
    }

    private void getPlantInfo(int plantId)
    {
        RequestParams params=new RequestParams();
        params.put("wid",plantId);
        sPlantClient= sPlantAsyncHttpClient.getInstance();
        // The handler is created on the main thread, so the library delivers these callbacks
        // there, which lets showResult update views directly.
        sPlantClient.post("/Admin/Apis/getPlantWiki", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try
                {
                    // Only succeed == 1 fills the page. Any other value, or an exception thrown
                    // while decoding or inside showResult, ends in the empty catch with no message
                    // shown.
                    if (response.getInt("succeed") == 1) {
                        Gson gson=new Gson();
                        // The bean is stored before showResult runs, so the buy button can work
                        // even if showResult later throws part-way.
                        plantInfoBean=gson.fromJson(response.toString(),PlantInfoBean.class);
                        showResult(plantInfoBean);
                    }
                }
                catch (Exception ex)
                {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Only a toast is shown; plantInfoBean stays null, so the buy button does nothing.
                Toast.makeText(Gaiaa_PlantInfo_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads only index 0 of the plant info list. An empty list throws here, and onSuccess catches
     * it, so nothing on the page is filled.
     */
    private void showResult(PlantInfoBean plantInfoBean)
    {
        PlantInfoBean.PlantInfo plantInfo=plantInfoBean.getPlantInfo().get(0);
        tv_plantTypeName.setText(typeName);
        // The logo placeholder stays visible until Glide finishes loading the image URL, and stays
        // if loading fails.
        Glide.with(this).load(plantInfo.getImgurl()).dontAnimate().placeholder(R.mipmap.gaiaa_splant_ic_logo).into(cImg_plantImg);
        tv_plantName.setText(plantInfo.getPlantname());
        tv_plantName_na.setText(plantInfo.getScientificname());
        // Air humidity and temperature arrive as strings and are shown unchanged.
        tv_humidity.setText(plantInfo.getAirhumidity());
        tv_temp.setText(plantInfo.getAirtemp());
        // The soil levels arrive as strings, for example "3" becomes 3. A non-numeric value makes
        // parseInt throw, so the gauges and the introduction are never set.
        int soilhum=Integer.parseInt(plantInfo.getMatrixhumidity());
        int soilnut=Integer.parseInt(plantInfo.getMatrixnutrition());

        showSoilHumState(soilhum);//显示土壤湿度状态
        showSoilNutState(soilnut);//显示土壤营养状态

        // With Global.language == 1 the introduction is indented by seven leading spaces plus
        // spaces after each newline. For example, "A\nB" becomes seven spaces, "A", a newline,
        // eight spaces, "B". Any other language shows the content unchanged.
        if(Global.language==1)
        {
            char[] introduceChars = plantInfo.getContent().toCharArray();
            String introduceStr="       ";
            for (char ch : introduceChars){//换行处要加8个空格
                if(ch=='\n')
                {
                    introduceStr+=ch;
                    introduceStr+="        ";
                }
                else {
                    introduceStr+=ch;
                }
            }
            jtv_plantIntroduce.setText(introduceStr);
        }else {
            jtv_plantIntroduce.setText(plantInfo.getContent());
        }
    }

    /**
     * Level n lights icons 0 to n-1; for example, 3 lights icons 0, 1 and 2. Level 0 changes
     * nothing. Case 5 and the default share one branch, so negative values and values above 5 also
     * light all five icons.
     */
    private void showSoilHumState(int hum)
    {
        switch (hum)
        {
            case 0:
                break;
            case 1:
                img_soilhum0.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                break;
            case 2:
                img_soilhum0.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                img_soilhum1.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                break;
            case 3:
                img_soilhum0.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                img_soilhum1.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                img_soilhum2.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                break;
            case 4:
                img_soilhum0.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                img_soilhum1.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                img_soilhum2.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                img_soilhum3.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                break;
            case 5:
            default:
                img_soilhum0.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                img_soilhum1.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                img_soilhum2.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                img_soilhum3.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                img_soilhum4.setImageResource(R.mipmap.gaiaa_plant_ic_soilhumidity_normal);
                break;
        }
    }

    /**
     * Same mapping as the humidity gauge: 2 lights icons 0 and 1; 0 changes nothing; 5 and any
     * value outside 0 to 4 light all five.
     */
    private void showSoilNutState(int nut)
    {
        switch (nut)
        {
            case 0:
                break;
            case 1:
                img_soilnut0.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                break;
            case 2:
                img_soilnut0.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                img_soilnut1.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                break;
            case 3:
                img_soilnut0.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                img_soilnut1.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                img_soilnut2.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                break;
            case 4:
                img_soilnut0.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                img_soilnut1.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                img_soilnut2.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                img_soilnut3.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                break;
            case 5:
            default:
                img_soilnut0.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                img_soilnut1.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                img_soilnut2.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                img_soilnut3.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                img_soilnut4.setImageResource(R.mipmap.gaiaa_plant_ic_soilnutrient_normal);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_goBack:
                this.finish();
                break;
            case R.id.btn_buyPlant:
                // These checks keep a tap that comes before the response arrives, or after it
                // failed or returned an empty list, from throwing.
                if(plantInfoBean != null && plantInfoBean.getPlantInfo() != null && plantInfoBean.getPlantInfo().size() > 0) {
                    PlantInfoBean.PlantInfo plantInfo = plantInfoBean.getPlantInfo().get(0);
                    // An empty shopping URL means nothing is opened.
                    if(!plantInfo.getShoppingurl().equals("")){
                        System_Util.openUrlBrowser(plantInfo.getShoppingurl(),this);
                    }
                }
                break;
        }
    }
}
