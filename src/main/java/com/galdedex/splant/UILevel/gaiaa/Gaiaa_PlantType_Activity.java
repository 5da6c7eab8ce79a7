/*
 * Loads the plant types from the server once, when the screen opens, and shows them in a
 * two-column grid tied to the device given by devicesId. getPlantTypeInfoList posts with no
 * parameters. When the reply has succeed 1 and at least three types, it copies the list, swaps the
 * first two entries and passes the copy to showResult. showResult appends an extra entry and
 * builds the adapter. A failed request, or any other succeed value, hides the grid and shows a
 * network error.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.ModelLevel.PlantTypeInfoListBean;
import com.galdedex.splant.R;
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Ency_PlantType_Adapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_PlantType_Activity extends Gaiaa_Base_Activity implements  View.OnClickListener {

    private Button btn_goBack;
    private RecyclerView rv_plantType;
    private String devicesId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_planttype_activity);
        btn_goBack=(Button)findViewById(R.id.btn_goBack);
        rv_plantType=(RecyclerView)findViewById(R.id.rv_planttype);
        // devicesId is not used on this screen except to be passed to the grid adapter.
        devicesId=getIntent().getStringExtra("devicesId");
        btn_goBack.setOnClickListener(this);
        getPlantTypeInfoList();
    }
    private void showResult(List<PlantTypeInfoListBean.PlantTypeInfoBean> plantTypeInfoList){
        // Adds one more entry after the server's types, with tid set to -1 and nothing else set,
        // so the grid always has one cell beyond the fetched types.
        PlantTypeInfoListBean.PlantTypeInfoBean plantTypeInfoBean=new PlantTypeInfoListBean.PlantTypeInfoBean();
        plantTypeInfoBean.setTid(-1);
        plantTypeInfoList.add(plantTypeInfoBean);
        GridLayoutManager gridLayoutManager=new GridLayoutManager(this,2);
        rv_plantType.setLayoutManager(gridLayoutManager);
        Gaiaa_Ency_PlantType_Adapter gaiaa_ency_plantType_adapter=new Gaiaa_Ency_PlantType_Adapter(this,plantTypeInfoList,1,devicesId);
        rv_plantType.setAdapter(gaiaa_ency_plantType_adapter);
    }
    private void getPlantTypeInfoList(){
        final sPlantAsyncHttpClient sPlantClient = sPlantAsyncHttpClient.getInstance();
        RequestParams requestParams=new RequestParams();
        sPlantClient.post("/Admin/Apis/getPlantType", requestParams, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response.getInt("succeed")==1){
                        Gson gson=new Gson();
                        PlantTypeInfoListBean plantTypeInfoListBean=gson.fromJson(response.toString(),PlantTypeInfoListBean.class);
                        List<PlantTypeInfoListBean.PlantTypeInfoBean>  plantTypeInfoList= new ArrayList<PlantTypeInfoListBean.PlantTypeInfoBean>();
                        // With fewer than three types, or no list at all, showResult is never
                        // called and no adapter is set, but the grid is still made visible.
                        if(plantTypeInfoListBean!=null&&plantTypeInfoListBean.getPlantTypeInfoBeanList()!=null&&plantTypeInfoListBean.getPlantTypeInfoBeanList().size()>=3){//至少有三种植物
                            plantTypeInfoList.addAll(plantTypeInfoListBean.getPlantTypeInfoBeanList());
                            // The copy lets the first two entries be swapped without changing the
                            // parsed list. For example, server order A, B, C becomes B, A, C, and
                            // the extra entry is then added after C.
                            plantTypeInfoList.set(0, plantTypeInfoListBean.getPlantTypeInfoBeanList().get(1));
                            plantTypeInfoList.set(1, plantTypeInfoListBean.getPlantTypeInfoBeanList().get(0));
                            showResult(plantTypeInfoList);
                        }
                        rv_plantType.setVisibility(View.VISIBLE);
                    }else {
                        rv_plantType.setVisibility(View.GONE);
                        Toast.makeText(Gaiaa_PlantType_Activity.this, getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    // Parse errors are only logged, so the grid keeps its current visibility and
                    // no message is shown.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                rv_plantType.setVisibility(View.GONE);
                Toast.makeText(Gaiaa_PlantType_Activity.this, getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
            }
        });

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_goBack:
                finish();
                break;
        }
    }
}
