/*
 * Binds plant list items into grid cells, each showing a name and a round image whose background
 * depends on the item's type. A mode fixed at construction decides what a tap on the image does.
 * In mode 0 it opens Gaiaa_PlantInfo_Activity with the item's wid, its type and the adapter's
 * typeName. In mode 1 it records the tapped position as selectedIndex and rebinds every row, so
 * only that row shows the check image; getSelectedItem then returns that item.
 */
package com.galdedex.splant.UILevel.gaiaa;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galdedex.splant.ModelLevel.PlantListBean;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.LRecyclerview.base.BaseMultiAdapter;
import com.galdedex.splant.SystemDefinedLevel.LRecyclerview.base.SuperViewHolder;
import com.galdedex.splant.UILevel.Utils.sPlantUitl;

import de.hdodenhof.circleimageview.CircleImageView;

public class Gaiaa_PlantList_Adapter extends BaseMultiAdapter<PlantListBean.PlantItemInfo> {
    private Context context;
    private String typeName;
    private int mode;

    /**
     * Defaults to 0, so the first item counts as selected until a tap or setSelectedIndex changes
     * it.
     */
    private int selectedIndex;

    public Gaiaa_PlantList_Adapter(Context context,String typeName,int mode)
    {
        super(context);
        this.context=context;
        this.typeName=typeName;
        this.mode=mode;
        addItemType(0,R.layout.gaiaa_plantlist_adapter_item);
    }

    /**
     * Returns null for an empty list. Otherwise selectedIndex must be below the list size, because
     * neither this method nor setSelectedIndex checks bounds.
     */
    public PlantListBean.PlantItemInfo getSelectedItem()
    {
        if(getDataList()!=null && getDataList().size()>0)
        {
            return getDataList().get(selectedIndex);
        }else {
            return null;
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, final int position) {
        final PlantListBean.PlantItemInfo plantItemInfo=getDataList().get(position);
        TextView tv_plantName=(TextView)holder.getView(R.id.tv_plantName);
        CircleImageView cImg_plantImg=(CircleImageView)holder.getView(R.id.cImg_plantImg);
        ImageView img_selected=(ImageView)holder.getView(R.id.img_selected);

        tv_plantName.setText(plantItemInfo.getPlantname());
        Glide.with(context).load(plantItemInfo.getImgurl()).dontAnimate().placeholder(R.mipmap.gaiaa_me_ic_logo).into(cImg_plantImg);
        cImg_plantImg.setBackground(context.getResources().getDrawable(sPlantUitl.getImageBg(plantItemInfo.getType())));

        // In mode 0 the check image's visibility is left as the layout sets it.
        if(mode==1)//可选择模式
        {
            if(position==selectedIndex){
                img_selected.setVisibility(View.VISIBLE);
            }else
            {
                img_selected.setVisibility(View.GONE);
            }
        }

        cImg_plantImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode==0) {//非选择模式
                    Intent intent = new Intent(context, Gaiaa_PlantInfo_Activity.class);
                    intent.putExtra("plantId", plantItemInfo.getWid());
                    intent.putExtra("typeName", typeName);
                    intent.putExtra("typeId", plantItemInfo.getType());
                    context.startActivity(intent);
                }else {
                    // position was captured when this row was bound. notifyDataSetChanged rebinds
                    // every row, so the previously marked row hides its check image.
                    selectedIndex=position;
                    notifyDataSetChanged();
                }
            }
        });
    }
}
