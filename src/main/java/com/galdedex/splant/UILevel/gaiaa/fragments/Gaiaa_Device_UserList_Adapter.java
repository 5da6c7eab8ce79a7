/*
 * Adapts a list of DeviceBindUserInfo entries to ListView rows that show an avatar and a nickname.
 * Rows reuse a ViewHolder kept in the view tag, and their change-permission and delete buttons
 * report the row index to onRightItemClickListener. The buttons and v_span appear only when
 * isMainControl is true and the row is not the first one.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galdedex.splant.ModelLevel.DeviceBindUserListBean;
import com.galdedex.splant.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class Gaiaa_Device_UserList_Adapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * The caller's list is stored by reference, so getCount and every row read it directly.
     */
    private List<DeviceBindUserListBean.DeviceBindUserInfo> deviceBindUserInfoList;
    private boolean isMainControl;

    private onRightItemClickListener mListener = null;


    public Gaiaa_Device_UserList_Adapter(Context context, boolean isMainControl, List<DeviceBindUserListBean.DeviceBindUserInfo> deviceBindUserInfoList) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.deviceBindUserInfoList = deviceBindUserInfoList;
        this.isMainControl = isMainControl;
    }

    @Override
    public int getCount() {
        return deviceBindUserInfoList.size();
    }

    @Override
    public Object getItem(int i) {
        return deviceBindUserInfoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the bound user's id rather than the position.
        return deviceBindUserInfoList.get(i).getUserid();
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A new view is inflated and its children looked up once; recycled views bring their
        // holder back through getTag.
        if (view == null) {
            view = mInflater.inflate(R.layout.gaiaa_device_userlist_adapter_item, null);
            holder = new ViewHolder();
            holder.cImg_UserHead = (CircleImageView) view.findViewById(R.id.cImg_userHead);
            holder.tv_nickName = (TextView) view.findViewById(R.id.tv_nickName);
            holder.btn_changePermission = (Button) view.findViewById(R.id.btn_changePermission);
            holder.btn_delUser = (Button) view.findViewById(R.id.btn_delUser);
            holder.v_span = view.findViewById(R.id.v_span);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Index 0 never gets the buttons; for example, with isMainControl true and three users,
        // only rows 1 and 2 show them. Both branches set visibility because a recycled view may
        // keep the previous row's state.
        if (!isMainControl || i == 0) {
            holder.btn_changePermission.setVisibility(View.GONE);
            holder.btn_delUser.setVisibility(View.GONE);
            holder.v_span.setVisibility(View.GONE);
        } else {
            holder.btn_changePermission.setVisibility(View.VISIBLE);
            holder.btn_delUser.setVisibility(View.VISIBLE);
            holder.v_span.setVisibility(View.VISIBLE);
        }

        // Glide shows the default head image while the avatar loads, and dontAnimate skips the
        // transition into the result.
        Glide.with(context).load(deviceBindUserInfoList.get(i).getAvatar()).dontAnimate().placeholder(R.mipmap.gaiaa_me_ic_head).into(holder.cImg_UserHead);
        holder.tv_nickName.setText(deviceBindUserInfoList.get(i).getNickname());

        // Listeners are replaced on every bind, so a recycled view reports the current index i
        // rather than the one it was first built for.
        holder.btn_changePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onChangePermissionClick(i);
                }
            }
        });

        holder.btn_delUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDeleteUserClick(i);
                }
            }
        });

        return view;
    }

    /**
     * With no listener set, both buttons do nothing.
     */
    public void setOnRightItemClickListener(onRightItemClickListener mListener) {
        this.mListener = mListener;
    }

    public interface onRightItemClickListener {
        void onChangePermissionClick(int position);

        void onDeleteUserClick(int position);
    }

    public final class ViewHolder {
        public CircleImageView cImg_UserHead;
        public TextView tv_nickName;
        public Button btn_changePermission;
        public Button btn_delUser;
        public View v_span;
    }
}
