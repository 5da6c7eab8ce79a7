/*
 * Turns a list of plant type records into RecyclerView cells that show a name strip and an image,
 * treating the final record as a search button rather than a plant type. onBindViewHolder styles
 * each cell from the record's type id, its name fields and its position, then attaches a click
 * listener to the image. Tapping a type cell opens Gaiaa_PlantList_Activity with that record's
 * data, and tapping the final cell opens Gaiaa_PlantList_Search_Activity. Both screens receive the
 * mode and devicesId passed to the constructor.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ibalife.ibashop.autolayout.AutoLinearLayout;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.PlantTypeInfoListBean;
import com.galdedex.splant.R;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_PlantList_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_PlantList_Search_Activity;

import java.util.List;

/**
 * description： 植物百科中植物类型列表适配器
 */
public class Gaiaa_Ency_PlantType_Adapter extends RecyclerView.Adapter<Gaiaa_Ency_PlantType_Adapter.PlantTypeInfoViewHolder> {
    private Context context;
    /**
     * Built once from the constructor's context and reused for every inflated row.
     */
    private LayoutInflater mInflater;//布局装载器对象

    /**
     * Held by reference, not copied. Its size sets the item count and its last index marks the
     * search cell, so an empty list shows nothing and a one-item list shows only the search cell.
     */
    private List<PlantTypeInfoListBean.PlantTypeInfoBean> plantTypeInfoList;

    /**
     * mode and devicesId are forwarded to Gaiaa_PlantList_Activity and the search screen.
     */
    private int mode;
    private String devicesId;

    /**
     * 构造函数，初始化列表的主要数据
     *
     * @param context       给定的上下文环境
     * @param plantTypeInfoList 植物类型列表，最后一项为搜索按键
     */
    public Gaiaa_Ency_PlantType_Adapter(Context context, List<PlantTypeInfoListBean.PlantTypeInfoBean> plantTypeInfoList, int mode, String devicesId) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.plantTypeInfoList = plantTypeInfoList;
        this.mode = mode;
        this.devicesId = devicesId;
    }

    /**
     * 创建ViewHolder
     */
    @Override
    public PlantTypeInfoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView attach the row itself, while the
        // parent's layout params still apply to the inflated view.
        View view = mInflater.inflate(R.layout.gaiaa_planttype_adapter_item, viewGroup, false);
        return new PlantTypeInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlantTypeInfoViewHolder plantTypeInfoViewHolder, final int position) {
        // When Global.language is 1, the shown text becomes typenameen, then two spaces, then
        // typename.
        String plantTypeName = plantTypeInfoList.get(position).getTypename();
        if(Global.language==1){
            plantTypeName = plantTypeInfoList.get(position).getTypenameen() +"  "+plantTypeName;
        }
        plantTypeInfoViewHolder.tv_plantTypeName.setText(plantTypeName);

        // The strip color comes from the type id: tid 2 uses color0, tid 1 uses color1, and any
        // other id uses color2. The search record also gets a color here even though its strip is
        // hidden below.
        if (plantTypeInfoList.get(position).getTid() == 2) {
            plantTypeInfoViewHolder.ll_bottom_bg.setBackgroundColor(context.getResources().getColor(R.color.gaiaa_encyfragment_color0));
        } else if (plantTypeInfoList.get(position).getTid() == 1) {
            plantTypeInfoViewHolder.ll_bottom_bg.setBackgroundColor(context.getResources().getColor(R.color.gaiaa_encyfragment_color1));
        } else {
            plantTypeInfoViewHolder.ll_bottom_bg.setBackgroundColor(context.getResources().getColor(R.color.gaiaa_encyfragment_color2));
        }

        // Even and odd positions get mirrored horizontal padding, 5 on the right or 5 on the left,
        // with 10 on top in both cases.
        if (position % 2 == 0) {
            plantTypeInfoViewHolder.all_container.setPadding(0,10,5,0);
        } else {
            plantTypeInfoViewHolder.all_container.setPadding(5,10,0,0);
        }

        // Each branch resets every property the other branch sets. A recycled holder may have
        // shown the search cell before, or a type cell before, and its visibility, background or
        // scale type would otherwise carry over.
        if (position != plantTypeInfoList.size() - 1) {//最后一个是搜索按键
            plantTypeInfoViewHolder.ll_bottom_bg.setVisibility(View.VISIBLE);
            plantTypeInfoViewHolder.fl_search.setBackground(null);
            plantTypeInfoViewHolder.img_plant.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(context).load(plantTypeInfoList.get(position).getTypeimg()).into(plantTypeInfoViewHolder.img_plant);
        } else {
            //搜索按键设置
            plantTypeInfoViewHolder.ll_bottom_bg.setVisibility(View.GONE);//隐藏名字
            plantTypeInfoViewHolder.fl_search.setBackgroundColor(context.getResources().getColor(R.color.system_appBg));
            plantTypeInfoViewHolder.img_plant.setScaleType(ImageView.ScaleType.CENTER);
            // Cancels any Glide load still pending for this recycled image view, so a type image
            // cannot arrive later and replace the search icon.
            Glide.clear(plantTypeInfoViewHolder.img_plant);
            plantTypeInfoViewHolder.img_plant.setImageResource(R.mipmap.gaiaa_plants_btn_search);
        }

        // The listener captures the position at bind time, and each bind replaces the previous
        // listener.
        plantTypeInfoViewHolder.img_plant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This repeats the last-position test from the binding above. The last cell opens
                // the search screen with the mode and device, and every other cell passes its own type data.
                if (position != plantTypeInfoList.size() - 1) {
                    Intent intent = new Intent(context, Gaiaa_PlantList_Activity.class);
                    Bundle bundle = new Bundle();
                    // The type id is sent under both ptId and typeId, so the receiving screen can
                    // read it from either key.
                    bundle.putInt("ptId", plantTypeInfoList.get(position).getTid());
                    bundle.putString("typename",plantTypeInfoList.get(position).getTypename());
                    bundle.putString("typenameen",plantTypeInfoList.get(position).getTypenameen());
                    bundle.putInt("typeId",plantTypeInfoList.get(position).getTid());
                    bundle.putInt("mode",mode);
                    bundle.putString("devicesId",devicesId);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, Gaiaa_PlantList_Search_Activity.class);
                    intent.putExtra("mode", mode);
                    intent.putExtra("devicesId", devicesId);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the trailing search record too, so the number of cells equals the list size.
        return plantTypeInfoList.size();
    }

    //植物类型列表item类
    public static class PlantTypeInfoViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_plantTypeName;
        public ImageView img_plant;
        public LinearLayout ll_bottom_bg;
        public FrameLayout fl_search;
        public AutoLinearLayout all_container;

        /**
         * Looks up the child views once per holder, so binding does not search the view tree
         * again.
         */
        public PlantTypeInfoViewHolder(View view) {
            super(view);
            tv_plantTypeName = (TextView) view.findViewById(R.id.tv_plantTypeName);
            img_plant = (ImageView) view.findViewById(R.id.img_plant);
            ll_bottom_bg = (LinearLayout) view.findViewById(R.id.ll_bottom_bg);
            fl_search = (FrameLayout) view.findViewById(R.id.fl_search);
            all_container = (AutoLinearLayout) view.findViewById(R.id.all_container);

        }
    }
}
