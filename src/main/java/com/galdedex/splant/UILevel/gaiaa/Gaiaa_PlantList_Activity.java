/*
 * Lists the plants of one type as a paged three-column grid. onCreate reads the type extras and
 * calls init, which wires the adapter, header and pull and load-more listeners, then starts the
 * first refresh. Refresh clears the adapter and resets pageNo to 1, while load-more increments it.
 * Both then call getPlantListDatas, which posts the type, an empty keyword, pageNo and a page size
 * of 15, and appends the decoded items. pageNo is shared between these listeners and onFailure,
 * which steps it back after a failed page. The search button opens the search screen with the type
 * id and the heading text.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.view.CommonHeader;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.PlantListBean;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.Utils.sPlantUitl;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_PlantList_Activity extends Gaiaa_Base_Activity implements View.OnClickListener {
    private Button btn_goBack;
    private TextView tv_plantTypeName;
    private ImageButton imgBtn_search;
    private LRecyclerView lrv_plantList;

    private sPlantAsyncHttpClient sPlantClient;
    private Gaiaa_PlantList_Adapter gaiaa_plantList_adapter;
    private LRecyclerViewAdapter lRecyclerViewAdapter;
    /**
     * One-based number of the page being requested.
     */
    private int pageNo=1;
    /**
     * Page size sent to the server, and also the threshold below which a page counts as the last
     * one.
     */
    private final int REQUEST_COUNT=15;
    private int ptId;
    private int typeId;
    private String typeName;
    private String typeNameen;
    private LinearLayout ll_bg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gaiaa_plantlist_activity);
        System_Util.configLanguage(this);
        lrv_plantList=(LRecyclerView)findViewById(R.id.lrv_plantList);
        ll_bg=(LinearLayout)findViewById(R.id.ll_bg);
        btn_goBack=(Button)findViewById(R.id.btn_goBack);
        tv_plantTypeName=(TextView)findViewById(R.id.tv_plantTypeName);
        imgBtn_search=(ImageButton)findViewById(R.id.imgBtn_search);
        // Expects the extras ptId, typename, typenameen and typeId. ptId is the type sent to the
        // server, while typeId only chooses colours and is passed on to search.
        Bundle bundle = getIntent().getExtras();
        ptId = bundle.getInt("ptId");
        typeName=bundle.getString("typename");
        typeNameen=bundle.getString("typenameen");
        typeId=bundle.getInt("typeId");
        ll_bg.setBackgroundColor(this.getResources().getColor(sPlantUitl.getBgColor(typeId)));
        tv_plantTypeName.setText(typeName);

        btn_goBack.setOnClickListener(this);
        imgBtn_search.setOnClickListener(this);
        init();
    }

    private void init()
    {
        // The adapter receives typeName before the language-1 prefix is added below. Detail pages
        // opened from the grid therefore get the plain name, while the search screen gets the
        // combined one. Mode 0 means a tap opens the detail page.
        gaiaa_plantList_adapter=new Gaiaa_PlantList_Adapter(this,typeName,0);
        lRecyclerViewAdapter=new LRecyclerViewAdapter(gaiaa_plantList_adapter);
        lrv_plantList.setLayoutManager(new GridLayoutManager(this,3));
        lrv_plantList.setAdapter(lRecyclerViewAdapter);
        lrv_plantList.setHasFixedSize(true);
        lrv_plantList.setRefreshProgressStyle(5);
        CommonHeader headerView=new CommonHeader(this, R.layout.gaiaa_planttype_headerview);
        TextView tv_plantTypeName2=(TextView)headerView.findViewById(R.id.tv_plantTypeName2);
        // With language 1 the heading becomes the English name, two spaces, then the local name;
        // for example, "Ferns" and X give "Ferns  X". The field itself is overwritten with this
        // value.
        if(Global.language==1)
        {
            typeName=typeNameen+"  "+typeName;
        }
        tv_plantTypeName2.setText(typeName);
        lRecyclerViewAdapter.addHeaderView(headerView);
        lrv_plantList.setHeaderViewColor(R.color.gaiaa_font_maincolor, R.color.gaiaa_font_maincolor ,sPlantUitl.getBgColor(typeId));
        lrv_plantList.setFooterViewColor(R.color.gaiaa_font_maincolor, R.color.gaiaa_font_maincolor ,sPlantUitl.getBgColor(typeId));
        lrv_plantList.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared before pageNo is reset, so the first page replaces the old
                // rows instead of being appended to them.
                gaiaa_plantList_adapter.clear();
                gaiaa_plantList_adapter.notifyDataSetChanged();
                pageNo=1;
                getPlantListDatas();
            }
        });
        lrv_plantList.setLoadMoreEnabled(true);
        lrv_plantList.setLoadingMoreProgressStyle(22);
        lrv_plantList.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // pageNo is advanced before the request; a failed request steps it back.
                pageNo++;
                getPlantListDatas();
            }
        });
        // Starts the first load through the refresh listener above.
        lrv_plantList.refresh();
    }

    private void getPlantListDatas()
    {
        sPlantClient=sPlantAsyncHttpClient.getInstance();
        RequestParams params=new RequestParams();
        params.put("type",ptId);
        params.put("keyword","");
        params.put("page",pageNo);
        params.put("pagesize",REQUEST_COUNT);
        sPlantClient.post("/Admin/Apis/getPlantWikiList", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("succeed") == 1) {
                        Gson gson=new Gson();
                        PlantListBean plantListBean=gson.fromJson(response.toString(),PlantListBean.class);
                        // Items are appended only when the page is non-empty. The wrapper adapter
                        // is notified either way, so it rebinds both the header and the rows.
                        if(plantListBean!=null && plantListBean.getPlantListInfo()!=null && plantListBean.getPlantListInfo().size()>0)
                        {
                            addItems(plantListBean.getPlantListInfo());
                        }
                        lRecyclerViewAdapter.notifyDataSetChanged();
                        // Ends the refresh or load-more indicator for this request.
                        lrv_plantList.refreshComplete(REQUEST_COUNT);
                        // A short page, for example 9 items with a size of 15, or an empty one,
                        // marks the end of the list so no further load-more is triggered.
                        if(plantListBean.getPlantListInfo()==null || plantListBean.getPlantListInfo().size()<REQUEST_COUNT || plantListBean.getPlantListInfo().size()==0)
                        {
                            lrv_plantList.setNoMore(true);
                        }
                    } else {
                        // A response whose succeed field is not 1 goes through the failure path,
                        // so pageNo is stepped back and the user sees the error toast.
                        onFailure(statusCode, headers, null, response);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // An exception while decoding or updating the list is also treated as a failed
                    // request.
                    onFailure(statusCode, headers, ex, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Ends the progress indicator so the list can be pulled or loaded again, and the
                // next load-more asks for the failed page again.
                lrv_plantList.refreshComplete(REQUEST_COUNT);
                // Keeps pageNo at 1 or above. For example, a load-more that raised it to 3 and
                // then failed brings it back to 2.
                if(pageNo>1){
                    pageNo--;
                }
                Toast.makeText(Gaiaa_PlantList_Activity.this, getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Appends to the rows already loaded; only onRefresh clears them.
     */
    private void addItems(List<PlantListBean.PlantItemInfo> list) {
        gaiaa_plantList_adapter.addAll(list);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_goBack:
                this.finish();
                break;
            case R.id.imgBtn_search:
                // typeName here already carries the English prefix when language is 1.
                Intent intent=new Intent(this,Gaiaa_PlantList_Search_Activity.class);
                intent.putExtra("typeId",typeId);
                intent.putExtra("typeName",typeName);
                startActivity(intent);
                break;
        }
    }
}
