/*
 * Shows the user's devices as a two-column grid under a rotating banner, or an add-device panel
 * when there is nothing to list. Every view reads and writes the shared Global.deviceList.
 * getDeviceList refills that list from the server and appends a placeholder entry at its end, so
 * the delete and open handlers skip the last index. deleteDevice confirms in a dialog, posts the
 * removal, then edits the same list in place. displayMode picks the visible panel from the list's
 * contents; updateDatas reruns it after each reload, and a deletion that leaves one entry reruns
 * it too.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.view.CommonHeader;
import com.google.gson.Gson;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;
import com.jude.rollviewpager.hintview.ColorPointHintView;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ModelLevel.DeviceListBean;
import com.galdedex.splant.ModelLevel.event.ScanQRCode;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog.CustomDialog;
import com.galdedex.splant.SystemDefinedLevel.Permission.PermissionUtils;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Device_GaiaaMini_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Device_Gaiaa_Activity;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 设备表
 */
public class Gaiaa_Devices_Table_Fragment extends Fragment implements View.OnClickListener {
    /**
     * Kept across onCreateView calls, so the layout is inflated and wired only once per fragment
     * instance and later calls return the same view.
     */
    private View mView;
    private RollPagerView mRollViewPager;
    private LinearLayout ll_addDevice;
    private LinearLayout ll_deviceList;
    private LRecyclerView lrv_deviceList;
    private ImageButton imgBtn_addDevice;
    private ImageButton imgBtn_changeDisplayMode;
    private Gaiaa_Device_Adapter gaiaa_device_adapter;
    private LRecyclerViewAdapter lRecyclerViewAdapter;
    /**
     * Passed to refreshComplete after each pull-to-refresh.
     */
    private final static int REQUEST_COUNT = 1000; // 总加载数量
    private sPlantAsyncHttpClient sPlantClient;

    /**
     * Set only at the end of the first onCreateView. Until then updateDatas does nothing, because
     * the layouts and adapters it touches are still null.
     */
    private boolean isInit = false; // 是否初始化完成提示
    /**
     * Cleared when a deletion is confirmed and restored on success, failure or cancel, so delete
     * taps are ignored while one request is pending.
     */
    private boolean isCanDelete = true; // 是否可以删除

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.gaiaa_devices_table_fragment, null);
            mRollViewPager = (RollPagerView) mView.findViewById(R.id.roll_view_pager);
            ll_addDevice = (LinearLayout) mView.findViewById(R.id.ll_addDevice);
            ll_deviceList = (LinearLayout) mView.findViewById(R.id.ll_deviceList);
            imgBtn_addDevice = (ImageButton) mView.findViewById(R.id.imgBtn_addDevice);
            lrv_deviceList = (LRecyclerView) mView.findViewById(R.id.lrv_deviceList);

            // Looked up in the host activity rather than in this layout, so it can be null;
            // displayMode checks it before use.
            imgBtn_changeDisplayMode = (ImageButton) getActivity().findViewById(R.id.imgBtn_changeDisplayMode);
            //设置播放时间间隔
            mRollViewPager.setPlayDelay(3000);
            //设置动画时长
            mRollViewPager.setAnimationDurtion(500);
            //设置适配器
            mRollViewPager.setAdapter(new ADPagerAdapter());
            mRollViewPager.setHintView(new ColorPointHintView(getContext(), Color.WHITE, getContext().getResources().getColor(R.color.gaiaa_point_color0)));
            // Creates the adapters that updateDatas later refreshes; it runs before isInit becomes
            // true and before the add button gets its listener.
            init();
            imgBtn_addDevice.setOnClickListener(this);
            isInit = true;
        }
        return mView;
    }

    /**
     * 初始化
     */
    private void init() {
        // deleteDevice reuses this shared client, so it relies on init having run.
        sPlantClient = sPlantAsyncHttpClient.getInstance();
        displayMode();
        refreshView();
    }

    /**
     * 更新数据
     */
    public void updateDatas() {
        // A non-empty list shows the grid and hands the current Global.deviceList to the adapter.
        // A null or empty list leaves the adapter untouched, and displayMode then shows the
        // add-device panel.
        if (isInit) {
            if (Global.deviceList != null && Global.deviceList.size() > 0) {
                ll_deviceList.setVisibility(View.VISIBLE);
                ll_addDevice.setVisibility(View.GONE);
                if (gaiaa_device_adapter != null && lRecyclerViewAdapter != null) {
                    gaiaa_device_adapter.setDataList(Global.deviceList);
                    lRecyclerViewAdapter.notifyDataSetChanged();
                }
            }
            displayMode();
        }
    }

    /**
     * 是否为添加设备按钮
     */
    private boolean isAddDeviceBtn() {
        // True only when the list holds exactly one entry and that entry's devicesid is null;
        // displayMode treats this like an empty list. This throws if Global.deviceList is null, so
        // displayMode checks for null first.
        boolean isAddDevice = false;
        if (Global.deviceList.size() == 1) {
            Device device = Global.deviceList.get(0);
            if (device.getDevicesid() == null) {
                isAddDevice = true;
            }
        }
        return isAddDevice;
    }

    /**
     * 刷新View
     */
    private void refreshView() {
        // Builds a fresh adapter chain on each call: the device adapter is wrapped by
        // LRecyclerViewAdapter, which adds the header layout as a row above the device cells.
        gaiaa_device_adapter = new Gaiaa_Device_Adapter(getContext());
        gaiaa_device_adapter.setDataList(Global.deviceList);
        lRecyclerViewAdapter = new LRecyclerViewAdapter(gaiaa_device_adapter);
        CommonHeader headerView = new CommonHeader(getActivity(), R.layout.gaiaa_devices_table_headerview);
        lRecyclerViewAdapter.addHeaderView(headerView);
        lrv_deviceList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        lrv_deviceList.setAdapter(lRecyclerViewAdapter);
        lrv_deviceList.setHasFixedSize(true);
        lrv_deviceList.setRefreshProgressStyle(5);
        lrv_deviceList.setHeaderViewColor(R.color.gaiaa_font_maincolor, R.color.gaiaa_font_maincolor, R.color.system_appBg);
        lrv_deviceList.setFooterViewColor(R.color.gaiaa_font_maincolor, R.color.gaiaa_font_maincolor, R.color.system_appBg);
        lrv_deviceList.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The request is asynchronous, so refreshComplete ends the pull indicator right
                // away. The grid changes later, when the response reaches updateDatas.
                getDeviceList();
                lrv_deviceList.refreshComplete(REQUEST_COUNT);
            }
        });

        gaiaa_device_adapter.setOnDeleteItemClickListener(new Gaiaa_Device_Adapter.onDeleteItemClickListener() {
            @Override
            public void onDeleteItemClick(int position) {
                // The last index holds the placeholder and is never offered for deletion. With [A,
                // B, placeholder], only positions 0 and 1 reach deleteDevice.
                if (isCanDelete && position != Global.deviceList.size() - 1) {
                    deleteDevice(position);
                }
            }


            // Opens a detail screen only for indices from 0 up to, but not including, the last
            // one, which excludes the placeholder. Type 1 opens the Gaiaa screen; any other type
            // opens the Mini screen.
            public void goToDevice(int postion) {
                if (postion >= 0 && postion < Global.deviceList.size() - 1) {
                    Device device = Global.deviceList.get(postion);
                    Intent intent;
                    if (device.getType() == 1) {
                        intent = new Intent(getContext(), Gaiaa_Device_Gaiaa_Activity.class);
                    } else {
                        intent = new Intent(getContext(), Gaiaa_Device_GaiaaMini_Activity.class);
                    }
                    intent.putExtra("deviceId", device.getDevicesid());
                    // Started from the activity with request code 100, so the result goes to the
                    // activity's onActivityResult rather than to this fragment's.
                    getActivity().startActivityForResult(intent, 100);
                }

            }
        });
    }

    /**
     * 显示模式
     */
    private void displayMode() {
        // A null or empty list, or a single id-less entry, shows the add-device panel and hides
        // the grid and the mode toggle; any other list does the reverse. Each view is null-checked
        // because the toggle comes from the activity and may be absent.
        if (Global.deviceList == null || Global.deviceList.size() == 0 || isAddDeviceBtn()) {
            if (ll_addDevice != null) {
                ll_addDevice.setVisibility(View.VISIBLE);
            }
            if (ll_deviceList != null) {
                ll_deviceList.setVisibility(View.GONE);
            }
            if (imgBtn_changeDisplayMode != null) {
                imgBtn_changeDisplayMode.setVisibility(View.GONE);
            }
        } else {
            if (ll_addDevice != null) {
                ll_addDevice.setVisibility(View.GONE);
            }
            if (ll_deviceList != null) {
                ll_deviceList.setVisibility(View.VISIBLE);
            }
            if (imgBtn_changeDisplayMode != null) {
                imgBtn_changeDisplayMode.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 删除设备
     */
    private void deleteDevice(final int pos) {
        // pos comes from the delete callback and must be a valid index below the placeholder.
        final Device device = Global.deviceList.get(pos);
        boolean isMainControl = false;
        // A matching user id picks the main-controller wording of the confirmation; the request
        // that is sent is the same either way.
        if (device.getMaincontrolid() == Global.user.getUserid()) {
            isMainControl = true;
        }

        String msg;
        if (isMainControl) {
            msg = getString(R.string.gaiaa_home_table_txt0) + "\"" + device.getDevicetitle() + "\"" + getString(R.string.gaiaa_home_table_txt9);
        } else {
            msg = getString(R.string.gaiaa_home_table_txt10) + "\"" + device.getDevicetitle() + "\"" + getString(R.string.gaiaa_home_table_txt11);
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setTitle(getString(R.string.gaiaa_home_table_txt2));
        builder.setPositiveButton(getString(R.string.system_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RequestParams params = new RequestParams();
                params.put("userId", Global.user.getUserid());
                params.put("devicesId", device.getDevicesid());
                isCanDelete = false;
                sPlantClient.post("/Admin/Apis/deleteBindDevice", params, new sPlantJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.getInt("succeed") == 1) {
                                // Removes by object, not by pos. If the list was reloaded while
                                // the request was in flight, the old object is gone and nothing is
                                // removed.
                                Global.deviceList.remove(device);
                                gaiaa_device_adapter.setDataList(Global.deviceList);
                                gaiaa_device_adapter.notifyDataSetChanged();
                                // Sets the shared flag so code outside this fragment can tell the
                                // device list changed.
                                Global.isUpdateDeviceList = true;
                                // One entry left, for example [A, placeholder] becoming
                                // [placeholder], lets displayMode recheck which panel to show.
                                if (Global.deviceList.size() == 1) {
                                    displayMode();
                                }
                            } else {
                                // isAdded guards the toast because the response can arrive after
                                // the fragment is detached, when getString would throw.
                                if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_home_table_txt8), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_home_table_txt8), Toast.LENGTH_SHORT).show();
                        }
                        // Reached after the success branch, the non-1 branch and a parse exception
                        // alike, so deletion is always re-enabled once a response is handled.
                        isCanDelete = true;
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        isCanDelete = true;
                        if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_home_table_txt8), Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.system_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isCanDelete = true;
                dialog.dismiss();
            }
        });

        builder.create().show();
    }


    /**
     * 下拉刷新
     */
    private void getDeviceList() {
        // Refetches the shared client; the request body carries only the user id.
        sPlantClient = sPlantAsyncHttpClient.getInstance();
        RequestParams params = new RequestParams();
        params.put("userId", Global.user.getUserid());
        sPlantClient.post("/Admin/Apis/DevicesList", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("succeed") == 1) {
                        Gson gson = new Gson();
                        DeviceListBean deviceListBean = gson.fromJson(response.toString(), DeviceListBean.class);
                        // Cleared and refilled in place rather than reassigned, so
                        // Global.deviceList keeps referring to the same list object.
                        if (Global.deviceList != null) {
                            Global.deviceList.clear();
                        }
                        Global.deviceList.addAll(deviceListBean.getDevicelist());
                        // Appends the placeholder (devid "0", item type 0) after the real devices;
                        // the delete and open handlers expect it to be last.
                        Device addDevice = new Device();
                        addDevice.setDevid("0");
                        addDevice.setItemType(0);
                        Global.deviceList.add(addDevice);
                        // Pushes the refilled list into the adapter and resets which panel is
                        // visible.
                        updateDatas();
                    } else {
                        if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_getdata_txt0), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any exception, including getInt on a missing key, shows the same load-error
                    // toast as a succeed code other than 1.
                    if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_getdata_txt0), Toast.LENGTH_SHORT).show();
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_getdata_txt0), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBtn_addDevice: // 添加设备
                // Scanning is not started here. When the camera can be used, a ScanQRCode event
                // with argument 0 is posted on the default EventBus for its subscriber to handle.
                if (PermissionUtils.cameraIsCanUse()) {
                    EventBus.getDefault().post(new ScanQRCode(0));
                } else {
                    Toast.makeText(getContext(), getString(R.string.gaiaa_home_table_txt5), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * AD控件适配器
     */
    private class ADPagerAdapter extends StaticPagerAdapter {
        /**
         * Three fixed banner images; getCount returns their number, and getView uses position
         * directly as an index into this array.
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
