/*
 * Shows a rotating banner above a two-column grid of plant types fetched from the server, with a
 * reload panel shown when the fetch fails or the server's succeed code is not 1. onCreateView
 * builds the views once and starts the first request, and tapping the reload text repeats that
 * request. A successful response is copied and its first two types are swapped. showResult then
 * appends a marker entry and builds the grid adapter.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;
import com.jude.rollviewpager.hintview.ColorPointHintView;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.ModelLevel.PlantTypeInfoListBean;
import com.galdedex.splant.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_Ency_Fragment extends Fragment implements View.OnClickListener {
    /**
     * Cached so the layout is inflated, and the first request sent, only once per fragment
     * instance.
     */
    private View mView;
    private RollPagerView mRollViewPager;

    private RecyclerView rv_plantType;
    private RelativeLayout rl_reLoad;
    private TextView tv_reload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.gaiaa_ency_fragment, null);
            mRollViewPager = (RollPagerView) mView.findViewById(R.id.roll_view_pager);
            rv_plantType = (RecyclerView) mView.findViewById(R.id.rv_planttype);
            tv_reload = (TextView) mView.findViewById(R.id.tv_reload);
            rl_reLoad = (RelativeLayout) mView.findViewById(R.id.rl_reLoad);
            tv_reload.setOnClickListener(this);

            //设置播放时间间隔
            mRollViewPager.setPlayDelay(3000);
            //设置动画时长
            mRollViewPager.setAnimationDurtion(500);
            //设置适配器
            mRollViewPager.setAdapter(new RollingadsAdapter());
            mRollViewPager.setHintView(new ColorPointHintView(getContext(), Color.WHITE, getContext().getResources().getColor(R.color.gaiaa_point_color0)));

            getPlantTypeInfoList();
        }
        return mView;
    }

    /**
     * Appends an entry with tid -1 after the real types, then builds a new two-column adapter over
     * the list, replacing any earlier one. The list is changed in place, so it must be mutable.
     */
    private void showResult(List<PlantTypeInfoListBean.PlantTypeInfoBean> plantTypeInfoBeanList) {
        PlantTypeInfoListBean.PlantTypeInfoBean plantTypeInfoBean = new PlantTypeInfoListBean.PlantTypeInfoBean();
        plantTypeInfoBean.setTid(-1);
        plantTypeInfoBeanList.add(plantTypeInfoBean);


        // 使用2列布局
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        rv_plantType.setLayoutManager(layoutManager);
        Gaiaa_Ency_PlantType_Adapter gaiaa_ency_plantType_adapter = new Gaiaa_Ency_PlantType_Adapter(getContext(), plantTypeInfoBeanList, 0, "");
        rv_plantType.setAdapter(gaiaa_ency_plantType_adapter);
    }

    private void getPlantTypeInfoList() {
        sPlantAsyncHttpClient sPlantClient = sPlantAsyncHttpClient.getInstance();
        RequestParams params = new RequestParams();
        sPlantClient.post("/Admin/Apis/getPlantType", params, new sPlantJsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("succeed") == 1) {
                        Gson gson = new Gson();

                        PlantTypeInfoListBean plantTypeInfoListBean = gson.fromJson(response.toString(), PlantTypeInfoListBean.class);
                        // A new ArrayList is used instead of the parsed list, so the swap and the
                        // appended marker change only this copy.
                        List<PlantTypeInfoListBean.PlantTypeInfoBean> plantTypeInfoBeanList = new ArrayList<>();
                        // With fewer than three types, or no parsed list, no adapter is built.
                        // Otherwise a server order of [X, Y, Z] becomes [Y, X, Z] after the two
                        // set calls, and showResult makes it [Y, X, Z, marker(-1)].
                        if (plantTypeInfoListBean != null
                                && plantTypeInfoListBean.getPlantTypeInfoBeanList() != null
                                && plantTypeInfoListBean.getPlantTypeInfoBeanList().size() >= 3) {
                            plantTypeInfoBeanList.addAll(plantTypeInfoListBean.getPlantTypeInfoBeanList());
                            plantTypeInfoBeanList.set(0, plantTypeInfoListBean.getPlantTypeInfoBeanList().get(1));
                            plantTypeInfoBeanList.set(1, plantTypeInfoListBean.getPlantTypeInfoBeanList().get(0));
                            showResult(plantTypeInfoBeanList);
                        }


                        // Runs whenever succeed is 1, whether or not the grid was filled.
                        rv_plantType.setVisibility(View.VISIBLE);
                        rl_reLoad.setVisibility(View.GONE);
                    } else {
                        rv_plantType.setVisibility(View.GONE);
                        rl_reLoad.setVisibility(View.VISIBLE);
                        // isAdded guards the toast because the response can arrive after the
                        // fragment is detached, when getString would throw.
                        if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Exceptions are only printed: neither the grid nor the reload panel changes,
                    // and no toast is shown.
                    e.printStackTrace();
                }
            }
            // 失败error:
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                rv_plantType.setVisibility(View.GONE);
                rl_reLoad.setVisibility(View.VISIBLE);
                if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reload:
                // Sends the same request again; the panels change only when its response arrives.
                getPlantTypeInfoList();
                break;
        }
    }

    /**
     * 轮播控件的适配器
     */
    private class RollingadsAdapter extends StaticPagerAdapter {
        /**
         * Three fixed banner images; getView uses position directly as an index into this array.
         */
        private int[] imgs = {
                R.mipmap.gaiaa_devices_img_ad0,
                R.mipmap.gaiaa_devices_img_ad1,
                R.mipmap.gaiaa_devices_img_ad2
        };

        @Override
        public View getView(ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            view.setImageResource(imgs[position]);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public int getCount() {
            return imgs.length;
        }
    }
}
