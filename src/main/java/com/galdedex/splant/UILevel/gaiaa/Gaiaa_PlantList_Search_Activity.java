/*
 * Shows a paged, three-column grid of plants fetched by keyword and an optional type, either for
 * browsing the encyclopedia or for picking one plant. onCreate reads the launching intent, sets up
 * the list and its listeners, and in picking mode loads the first page at once, while browsing
 * mode waits for a search. A search resets pageNo and the adapter before calling
 * getPlantListDatas, and load-more advances pageNo first. The response handler appends the
 * results, ends the loading state and marks the end of data. In picking mode the confirm text
 * passes the selected plant, devicesId and pos on to the plant-cycle screen.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.ModelLevel.PlantListBean;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.Utils.sPlantUitl;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_PlantList_Search_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {

    private Button btn_goBack;
    /**
     * Shared client from sPlantAsyncHttpClient.getInstance(); every request on this screen posts a
     * relative path through it.
     */
    private sPlantAsyncHttpClient sPlantClient;
    private LRecyclerView lrv_plantList;
    private Gaiaa_PlantList_Adapter gaiaa_plantList_adapter;
    private LRecyclerViewAdapter lRecyclerViewAdapter;

    /**
     * Plant type filter from the intent, -1 when absent; it is sent only when above 0, and it also
     * picks the background colour.
     */
    private int typeId;
    private int mode;//页面调用模式:0为查看百科，1为选择植物
    /**
     * Not used here beyond being passed unchanged to the plant-cycle screen with devicesId;
     * defaults to 1 when the intent lacks it.
     */
    private int pos;
    private String devicesId;
    //页面加载变量
    private int pageNo=1;
    /**
     * Sent as pagesize and also used as the end-of-data test: a page with fewer items than this
     * turns load-more off. pageNo is 1-based, advanced by load-more and rolled back on failure.
     */
    private final int REQUEST_COUNT=15;

    private ImageButton imgBtn_search;
    private EditText edt_searchTxt;
    private LinearLayout ll_bg;
    private TextView tv_enter;
    private RelativeLayout rl_bottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_plantlist_search_activity);
        System_Util.configLanguage(this);
        btn_goBack=(Button)findViewById(R.id.btn_goBack);
        ll_bg=(LinearLayout)findViewById(R.id.ll_bg);
        lrv_plantList=(LRecyclerView) findViewById(R.id.lrv_plantList);
        edt_searchTxt=(EditText)findViewById(R.id.edt_searchTxt);
        imgBtn_search=(ImageButton)findViewById(R.id.imgBtn_search);
        tv_enter=(TextView)findViewById(R.id.tv_enter);
        rl_bottom=(RelativeLayout)findViewById(R.id.rl_bottom);

        btn_goBack.setOnClickListener(this);
        lrv_plantList.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only ends the refresh animation and does not reload, so the list
                // keeps what it already shows.
                lrv_plantList.refreshComplete(REQUEST_COUNT);//触发器
            }
        });
        sPlantClient=sPlantAsyncHttpClient.getInstance();
        //获取Intent数据
        Intent intent=getIntent();
        if(intent!=null){
            // The -1 default means no type parameter is sent and the request covers all types.
            typeId=intent.getIntExtra("typeId",-1);
            String typeName=intent.getStringExtra("typeName");
            mode=intent.getIntExtra("mode",0);
            pos=intent.getIntExtra("pos",1);
            devicesId=intent.getStringExtra("devicesId");

            //设置界面内容
            if(mode==0){
                rl_bottom.setVisibility(View.GONE);
                tv_enter.setVisibility(View.INVISIBLE);
            }else {
                tv_enter.setVisibility(View.VISIBLE);
                rl_bottom.setVisibility(View.VISIBLE);
            }

            ll_bg.setBackgroundColor(getResources().getColor(sPlantUitl.getBgColor(typeId)));
            //初始化列表
            gaiaa_plantList_adapter=new Gaiaa_PlantList_Adapter(this,typeName,mode);
            lRecyclerViewAdapter = new LRecyclerViewAdapter(gaiaa_plantList_adapter);//设置适配器
            //设置刷新、加载样式
            lrv_plantList.setHeaderViewColor(R.color.gaiaa_font_maincolor, R.color.gaiaa_font_maincolor,R.color.gaiaa_encyfragment_color3 );//设置下拉刷新文字和箭头颜色
            lrv_plantList.setFooterViewColor(R.color.gaiaa_font_maincolor, R.color.gaiaa_font_maincolor,R.color.gaiaa_encyfragment_color3);//设置加载更多时的文字和动画颜色
            //设置布局,进行绑定
            lrv_plantList.setLayoutManager(new GridLayoutManager(this,3));//设置布局管理器
            lrv_plantList.setAdapter(lRecyclerViewAdapter);//设置适配器
            lrv_plantList.setHasFixedSize(false);//是否还能改变大小


            imgBtn_search.setOnClickListener(this);
            tv_enter.setOnClickListener(this);

            // Picking mode loads page 1 right away with whatever the search field holds, normally
            // empty. Browsing mode would return early on an empty keyword anyway, so it waits for
            // a search.
            if(mode==1){
                getPlantListDatas();
            }

            lrv_plantList.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Advanced before the request; onFailure moves it back so a failed page is
                    // requested again.
                    pageNo++;
                    getPlantListDatas();
                }
            });

        }
    }
    private void getPlantListDatas(){
        String keyWordTxt=edt_searchTxt.getText().toString().trim();
        if(keyWordTxt.length()==0&&mode==0){//百科模式下关键字为空时不请求数据
            return;
        }
        RequestParams requestParams=new RequestParams();
        // Because typeId defaults to -1, filtering by type applies only when the caller supplied a
        // positive id.
        if(typeId>0){
            requestParams.put("type",typeId);
        }
        requestParams.put("keyword",keyWordTxt);
        requestParams.put("page",pageNo);
        String url=null;
        // The mode chooses the endpoint: the wiki list for browsing, the plain plant list for
        // picking. Both get the same type, keyword, page and pagesize parameters.
        if(mode==0){
            //作为百科搜索
            url="/Admin/Apis/getPlantWikiList";

        }else {
            url="/Admin/Apis/getPlantList";
        }
        requestParams.put("pagesize",REQUEST_COUNT);
        sPlantClient.post(url, requestParams, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any succeed value other than 1 is handed to onFailure with a null throwable,
                    // so the user sees the generic error and pageNo is rolled back.
                    if(response.getInt("succeed")==1){
                        Gson gson=new Gson();
                        PlantListBean plantListBean=gson.fromJson(response.toString(),PlantListBean.class);
                        // A non-empty page is appended to what is already shown. An empty first
                        // page clears results left from an earlier search and tells the user
                        // nothing matched.
                        if(plantListBean.getPlantListInfo()!=null&&plantListBean.getPlantListInfo().size()>0){
                            addItems(plantListBean.getPlantListInfo());
                        }else if(pageNo==1){
                            //第一页一个元素都没有刷新出来; 后面的空页只结束加载更多
                            //清空先前缓存
                            gaiaa_plantList_adapter.clear();
                            //弹出提示无此植物
                            Toast.makeText(Gaiaa_PlantList_Search_Activity.this, getString(R.string.gaiaa_plantsearch_txt0), Toast.LENGTH_SHORT).show();
                        }
                        lRecyclerViewAdapter.notifyDataSetChanged();//刷新数据
                        // Ends the refresh or load-more state so the list can trigger loading
                        // again.
                        lrv_plantList.refreshComplete(REQUEST_COUNT);//触发器
                        // A short page means the server has no more. With pagesize 15, a page of
                        // 15 keeps load-more on, while a page of 9, or an empty or missing list,
                        // turns it off until the next search turns it back on.
                        if(plantListBean.getPlantListInfo()==null||plantListBean.getPlantListInfo().size()<REQUEST_COUNT||plantListBean.getPlantListInfo().size()==0){
                            lrv_plantList.setNoMore(true);//无更多
                        }
                    }else{
                        onFailure(statusCode, headers, null, response);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // Parse or field errors take the same path as a failed request, including the
                    // page rollback and the error message.
                    onFailure(statusCode, headers, e, response);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Ends the loading so the list can load again, and the next load-more asks for the
                // failed page again.
                lrv_plantList.refreshComplete(REQUEST_COUNT);
                // pageNo never drops below 1. For example, a failed load of page 3 leaves pageNo
                // at 2, so the next load-more sends 3 again.
                if(pageNo>1){
                    pageNo--;
                }
                Toast.makeText(Gaiaa_PlantList_Search_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Appends to the adapter without notifying; the response handler notifies the wrapper after
     * this returns.
     */
    private void addItems(List<PlantListBean.PlantItemInfo> plantItemInfos) {
       gaiaa_plantList_adapter.addAll(plantItemInfos);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_goBack:
                finish();
                break;
            case R.id.imgBtn_search:
                // A new search moves the selection back to index 0, clears the shown items and
                // restarts at page 1. It also turns load-more back on, since a short page from the
                // previous search may have turned it off.
                gaiaa_plantList_adapter.setSelectedIndex(0);
                //清空缓存
                gaiaa_plantList_adapter.clear();
                pageNo=1;
                lrv_plantList.setNoMore(false);
                getPlantListDatas();//重新请求数据
                break;
            case R.id.tv_enter:
                // Acts only when the adapter has a selected item, so a tap with nothing selected
                // does nothing. This screen finishes after starting the next one, so going back
                // skips it.
                PlantListBean.PlantItemInfo plantItemInfo=gaiaa_plantList_adapter.getSelectedItem();
                if(plantItemInfo!=null){
                    //表示有选中的值
                    Intent intent=new Intent(Gaiaa_PlantList_Search_Activity.this,Gaiaa_SelectPlantCycle_Activity.class);
                    intent.putExtra("plantInfo",plantItemInfo);
                    intent.putExtra("devicesId",devicesId);
                    intent.putExtra("pos",pos);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }
}
