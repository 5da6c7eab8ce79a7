/*
 * Binds Device items that all use the single layout registered for item type 0, which holds two
 * faces toggled by visibility. An item whose devid is "0" shows the add-device button, which
 * behaves like Gaiaa_AddDevice_Fragment. Every other item shows its icon and title, with long
 * press and click reported by index to onDeleteItemClickListener. The login screen appends such a
 * "0" item at the end of Global.deviceList.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ibalife.ibashop.autolayout.AutoLinearLayout;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ModelLevel.event.ScanQRCode;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.LRecyclerview.base.BaseMultiAdapter;
import com.galdedex.splant.SystemDefinedLevel.LRecyclerview.base.SuperViewHolder;
import com.galdedex.splant.SystemDefinedLevel.Permission.PermissionUtils;

import de.greenrobot.event.EventBus;

public class Gaiaa_Device_Adapter extends BaseMultiAdapter<Device> {

    /**
     * While null, clicks and long presses do nothing, and a click does not update
     * Global.selectDeviceIndex.
     */
    private onDeleteItemClickListener mListener = null;
    private Context context;

    public Gaiaa_Device_Adapter(Context context) {
        super(context);
        this.context = context;
        addItemType(0, R.layout.gaiaa_device_adapter_item);
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, final int position) {
        final Device device = getDataList().get(position);
        LinearLayout ll_device = holder.getView(R.id.ll_device);
        RelativeLayout rl_addDevice = holder.getView(R.id.rl_addDevice);
        View v_divider = holder.getView(R.id.v_divider);
        // Both faces are set in each branch because holders are reused across positions.
        if (device.getDevid().equals("0")) {
            ll_device.setVisibility(View.GONE);
            rl_addDevice.setVisibility(View.VISIBLE);

            ImageButton imgBtn_addDevice = (ImageButton) holder.getView(R.id.imgBtn_addDevice);
            imgBtn_addDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PermissionUtils.cameraIsCanUse()) {
                        EventBus.getDefault().post(new ScanQRCode(0));
                    } else {
                        Toast.makeText(context, context.getString(R.string.gaiaa_home_table_txt5), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            ll_device.setVisibility(View.VISIBLE);
            rl_addDevice.setVisibility(View.GONE);

            final ImageButton imgBtn_device = (ImageButton) holder.getView(R.id.imgBtn_device);
            TextView tv_deviceName = (TextView) holder.getView(R.id.tv_deviceName);

            // type 1 selects the gaiaa icon; any other type gets the gaiaamini icon.
            if (device.getType() == 1) {
                imgBtn_device.setImageResource(R.mipmap.gaiaa_device_ic_gaiaa_online);
            } else {
                imgBtn_device.setImageResource(R.mipmap.gaiaa_device_ic_gaiaamini_online);
            }

            tv_deviceName.setText(device.getDevicetitle());
            imgBtn_device.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null) {
                        mListener.onDeleteItemClick(position);
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
            imgBtn_device.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        // The global index is stored before goToDevice so the receiver can read
                        // the selected position; position is the one captured at bind time.
                        Global.selectDeviceIndex = position;
                        mListener.goToDevice(position);
                    }
                }
            });
        }

        // The divider is a full-width line of height 2, indented 80 on the left for even positions
        // and 80 on the right for odd ones; for example, position 4 gets margins (80,0,0,0) and
        // position 5 gets (0,0,80,0).
        AutoLinearLayout.LayoutParams params = new AutoLinearLayout.LayoutParams(AutoLinearLayout.LayoutParams.MATCH_PARENT,2);
        if (position % 2 == 0) {
            params.setMargins(80, 0, 0, 0);
        } else {
            params.setMargins(0, 0, 80, 0);
        }
        v_divider.setLayoutParams(params);
    }

    public void setOnDeleteItemClickListener(onDeleteItemClickListener mListener) {
        this.mListener = mListener;
    }

    /**
     * onDeleteItemClick fires on a long press of a device icon and goToDevice on a plain click;
     * neither fires for the add-device entry.
     */
    public interface onDeleteItemClickListener {
        //长按删除
        void onDeleteItemClick(int position);

        //单击跳转
        void goToDevice(int position);
    }
}
