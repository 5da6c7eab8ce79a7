/*
 * Shows the device list either as a table fragment or as a slide (pager) fragment inside
 * R.id.ll_content, with one image button to switch between them. The mode is kept in
 * Global.displayMode (0 no choice, 1 table, 2 slide) and saved under "displayMode" in the "Config"
 * preferences, so the next creation restores it. Both child fragments are created lazily through
 * the activity's fragment manager and are then hidden or shown, while Global.isUpdateDeviceList
 * marks that the hidden one must reload when it next appears. An AddDevice event runs an
 * activation check, then an add request, and refreshes the views.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.galdedex.splant.CommunicationLevel.sPlantAsyncHttpClient;
import com.galdedex.splant.CommunicationLevel.sPlantJsonHttpResponseHandler;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ModelLevel.event.AddDevice;
import com.galdedex.splant.ModelLevel.event.ScanQRCode;
import com.galdedex.splant.R;
import com.galdedex.splant.UILevel.System_Capture_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Device_GaiaaMini_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Device_Gaiaa_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_WifiConnect_Activity;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

public class Gaiaa_Devices_Fragment extends Fragment implements View.OnClickListener {
    private ImageButton imgBtn_changeDisplayMode;

    /**
     * Created lazily and then only hidden or shown, except that checkDisplayMode removes the slide
     * fragment and nulls this field so that a later switch builds a fresh one.
     */
    private Fragment devices_Table;
    private Fragment devices_Slide;

    /**
     * Both are set in onCreateView, so changeDisplayMode and checkDisplayMode rely on the view
     * having been created first.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Upper bound on list size, counting the add-device entry, for choosing slide mode when no
     * mode was saved.
     */
    private final int DISPLAYMODE_MAXCOUNT = 3;

    /**
     * Assigned in isActivate and reused by addDevice, so addDevice only runs after isActivate.
     */
    private sPlantAsyncHttpClient sPlantClient;
    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Setup, including the EventBus registration, runs only while no view is cached. Later
        // calls return the same view, so registration happens once per instance and pairs with the
        // unregister in onDestroy.
        if (mView == null) {
            mView = inflater.inflate(R.layout.gaiaa_devices_fragment, null);

            imgBtn_changeDisplayMode = (ImageButton) mView.findViewById(R.id.imgBtn_changeDisplayMode);

            preferences = getContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
            // A missing key reads as 0, the no-choice mode handled by the last branch below.
            Global.displayMode = preferences.getInt("displayMode", 0);
            editor = preferences.edit();

            // Runs before the transaction below. With no real devices it commits its own
            // transaction that adds the table, then sets and saves mode 0. The last branch below
            // then finds devices_Table already set and only switches the in-memory mode to 1,
            // without saving it.
            checkDisplayMode();
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Saved table mode shows the slide icon, which is the mode a press switches to; the
            // slide branch mirrors this.
            if (Global.displayMode == 1) {
                if (devices_Table == null) {
                    devices_Table = new Gaiaa_Devices_Table_Fragment();
                    fragmentTransaction.add(R.id.ll_content, devices_Table);
                }
                imgBtn_changeDisplayMode.setImageResource(R.mipmap.gaiaa_devices_btn_slide);
            } else if (Global.displayMode == 2) {
                if (devices_Slide == null) {
                    devices_Slide = new Gaiaa_Devices_Slide_Fragment();
                    fragmentTransaction.add(R.id.ll_content, devices_Slide);
                }
                imgBtn_changeDisplayMode.setImageResource(R.mipmap.gaiaa_devices_btn_table);
            } else {
                // With no saved mode, a list of 2 or 3 entries starts in slide mode. This counts
                // the add-device entry, so one device plus the add item is 2. A null or empty list,
                // a single entry or more than DISPLAYMODE_MAXCOUNT entries start in table mode.
                if (Global.deviceList != null && Global.deviceList.size() > 1 && Global.deviceList.size() <= DISPLAYMODE_MAXCOUNT) {
                    Global.displayMode = 2;
                    if (devices_Slide == null) {
                        devices_Slide = new Gaiaa_Devices_Slide_Fragment();
                        fragmentTransaction.add(R.id.ll_content, devices_Slide);
                    }
                    imgBtn_changeDisplayMode.setImageResource(R.mipmap.gaiaa_devices_btn_table);
                } else {
                    Global.displayMode = 1;
                    if (devices_Table == null) {
                        devices_Table = new Gaiaa_Devices_Table_Fragment();
                        fragmentTransaction.add(R.id.ll_content, devices_Table);
                    }
                    imgBtn_changeDisplayMode.setImageResource(R.mipmap.gaiaa_devices_btn_slide);
                }
            }
            // Commits whichever child was added; a branch that added nothing commits an empty
            // transaction.
            fragmentTransaction.commit();

            imgBtn_changeDisplayMode.setOnClickListener(this);

            EventBus.getDefault().register(this);
        }

        return mView;
    }

    /**
     * Mode 1 switches to slide, and any other mode, including 0, switches to table. The newly
     * shown child reloads only if Global.isUpdateDeviceList is set, and the flag is cleared once
     * used. The new mode is saved before the transaction is committed.
     */
    private void changeDisplayMode() {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        // checkDisplayMode may have hidden the button; every switch makes it visible again.
        imgBtn_changeDisplayMode.setVisibility(View.VISIBLE);

        if (Global.displayMode == 1) { //表格模式 转 轮播模式
            Global.displayMode = 2;
            imgBtn_changeDisplayMode.setImageResource(R.mipmap.gaiaa_devices_btn_table);

            if (devices_Table != null) fragmentTransaction.hide(devices_Table);
            if (devices_Slide == null) {
                devices_Slide = new Gaiaa_Devices_Slide_Fragment();
                fragmentTransaction.add(R.id.ll_content, devices_Slide);
            } else {
                fragmentTransaction.show(devices_Slide);
                // An existing slide fragment that reappears is asked for data for its current
                // page.
                Gaiaa_Devices_Slide_Fragment slide_fragment = (Gaiaa_Devices_Slide_Fragment) devices_Slide;
                slide_fragment.getDeviceDatas();
            }

            // A slide fragment that was only just added has not created its view yet, so its
            // updateDatas does nothing. Its pages are built from the current list once its view is
            // created.
            if (Global.isUpdateDeviceList) {
                Gaiaa_Devices_Slide_Fragment slide_fragment = (Gaiaa_Devices_Slide_Fragment) devices_Slide;
                slide_fragment.updateDatas();

                Global.isUpdateDeviceList = false;
            }
        } else { //轮播模式 转 表格模式
            Global.displayMode = 1;

            imgBtn_changeDisplayMode.setImageResource(R.mipmap.gaiaa_devices_btn_slide);

            if (devices_Table == null) {
                devices_Table = new Gaiaa_Devices_Table_Fragment();
                fragmentTransaction.add(R.id.ll_content, devices_Table);
            } else {
                fragmentTransaction.show(devices_Table);
            }
            if (devices_Slide != null) fragmentTransaction.hide(devices_Slide);

            // The table is reloaded here only when the list changed while it was hidden.
            if (Global.isUpdateDeviceList) {
                Gaiaa_Devices_Table_Fragment table_fragment = (Gaiaa_Devices_Table_Fragment) devices_Table;
                table_fragment.updateDatas();

                Global.isUpdateDeviceList = false;
            }
        }

        editor.putInt("displayMode", Global.displayMode);
        editor.apply();

        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBtn_changeDisplayMode:
                changeDisplayMode();
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the visible child after the list changed. In slide mode checkDisplayMode then runs,
     * so a list reduced to the add entry alone falls back to the table; table mode skips that
     * check. Mode 0 only runs checkDisplayMode, which refreshes an existing table. The flag set at
     * the end makes the other child reload on its next switch.
     */
    private void updateDeviceList() {
        if (Global.displayMode == 1) {
            Gaiaa_Devices_Table_Fragment table_fragment = (Gaiaa_Devices_Table_Fragment) devices_Table;
            table_fragment.updateDatas();
        } else if (Global.displayMode == 2) {
            Gaiaa_Devices_Slide_Fragment slide_fragment = (Gaiaa_Devices_Slide_Fragment) devices_Slide;
            slide_fragment.updateDatas();
            checkDisplayMode();
        } else {
            checkDisplayMode();
        }

        Global.isUpdateDeviceList = true;
    }

    /**
     * True only when the list holds exactly one entry and its devicesid is null; for example, a
     * list holding one real device returns false. Callers reach this only after ruling out a null
     * or empty list.
     */
    private boolean isAddDeviceBtn() {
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
     * The no-device path always commits its own transaction, drops the slide fragment and saves
     * mode 0. This lets onCreateView and updateDeviceList call it at any time after the
     * preferences editor exists.
     */
    private void checkDisplayMode() {
        if (Global.deviceList == null || Global.deviceList.size() == 0 || isAddDeviceBtn()) { //没有设备（只有"添加设备"项）时，隐藏按钮且只使用表格
            if (imgBtn_changeDisplayMode != null)
                imgBtn_changeDisplayMode.setVisibility(View.GONE);

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

            if (devices_Table == null) {
                devices_Table = new Gaiaa_Devices_Table_Fragment();
                fragmentTransaction.add(R.id.ll_content, devices_Table);
            } else {
                fragmentTransaction.show(devices_Table);

                // An existing table is refreshed at once, since the list it shows may have
                // changed.
                Gaiaa_Devices_Table_Fragment table_fragment = (Gaiaa_Devices_Table_Fragment) devices_Table;
                table_fragment.updateDatas();
            }

            // Removing the fragment rather than hiding it means a later switch builds a new slide
            // fragment from the current list.
            if (devices_Slide != null) {
                fragmentTransaction.remove(devices_Slide);
                devices_Slide = null;
            }

            fragmentTransaction.commit();

            Global.displayMode = 0;

            editor.putInt("displayMode", Global.displayMode);
            editor.apply();
        } else { //有设备时，显示按钮
            if (imgBtn_changeDisplayMode != null)
                imgBtn_changeDisplayMode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First step of adding a device. When succeed is 1, the isActivate value is passed to
     * addDevice. A succeed of 0, an unreadable response or any exception inside the try shows the
     * add-device message, and a failed request shows the request error.
     */
    private void isActivate(final String deviceId) {
        sPlantClient = sPlantAsyncHttpClient.getInstance();

        RequestParams params = new RequestParams();

        params.put("devicesId", deviceId);

        sPlantClient.post("/Admin/Apis/checkDeviceIsActivate", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("succeed") == 1) {
                        int isActivate = response.getInt("isActivate");

                        addDevice(deviceId, isActivate);
                    } else if (response.getInt("succeed") == 0) {
                        // isAdded guards each toast because the response can arrive after the
                        // fragment has left its activity.
                        if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_addDevice_txt), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_addDevice_txt), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (isAdded()) Toast.makeText(getContext(), getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers the device for the current user. On succeed 1 the returned deviceInfo JSON is
     * parsed into a Device and inserted at index 0, so every existing entry, including the
     * add-device entry, moves back by one. A succeed of 0 shows the server's message; any other
     * value or an exception shows the generic add-device text.
     */
    private void addDevice(String deviceId, final int isActivate) {
        final RequestParams params = new RequestParams();
        params.put("devicesId", deviceId);
        params.put("userId", Global.user.getUserid());

        sPlantClient.post("/Admin/Apis/addDevice", params, new sPlantJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("succeed") == 1) {
                        Gson gson = new Gson();
                        Device newDevice = gson.fromJson(response.getString("deviceInfo"), Device.class);
                        Global.deviceList.add(0, newDevice);

                        // A size of 2 after insertion means only the add entry was there before,
                        // for example [add] becoming [new, add]. changeDisplayMode then moves away
                        // from the current mode, and the flag is set after the switch so the other
                        // child reloads on the next press.
                        if (Global.deviceList.size() == 2) { //添加第一个设备，从无设备到有设备
                            changeDisplayMode();
                            Global.isUpdateDeviceList = true;
                        } else {
                            updateDeviceList();
                        }

                        // Only an isActivate of 0 leads on to a Wi-Fi screen; any other value ends
                        // after the list refresh.
                        if (isActivate == 0) {
                            if (Global.deviceList.size() == 2) { //第一个设备，指向连接wifi页面
                                Intent intent = new Intent(getContext(), Gaiaa_WifiConnect_Activity.class);
                                startActivity(intent);
                            } else { //不是第一次添加设备，根据displayMode判断
                                if (Global.displayMode == 1) { //当前是表格模式，直接进入迷你版设备页面或Gaiaa设备页面打开wifi设置
                                    // Type 2 opens the mini device screen and type 1 the full one,
                                    // both with isOpenWifiConn set; other types open nothing.
                                    if (newDevice.getType() == 2) {
                                        Intent intent = new Intent(getContext(), Gaiaa_Device_GaiaaMini_Activity.class);
                                        intent.putExtra("deviceId", newDevice.getDevicesid());
                                        intent.putExtra("isOpenWifiConn", true);
                                        startActivity(intent);
                                    } else if (newDevice.getType() == 1) {
                                        Intent intent = new Intent(getContext(), Gaiaa_Device_Gaiaa_Activity.class);
                                        intent.putExtra("deviceId", newDevice.getDevicesid());
                                        intent.putExtra("isOpenWifiConn", true);
                                        startActivity(intent);
                                    }
                                } else { //其他模式，跳到wifi连接页面
                                    Intent intent = new Intent(getContext(), Gaiaa_WifiConnect_Activity.class);
                                    startActivity(intent);
                                }
                            }
                        }
                    } else if (response.getInt("succeed") == 0) {
                        String msg = response.getString("message");
                        if (isAdded()) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    } else {
                        if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_addDevice_txt), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    if (isAdded()) Toast.makeText(getContext(), getString(R.string.gaiaa_addDevice_txt), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (isAdded()) Toast.makeText(getContext(), getString(R.string.system_request_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The id is read from the static AddDevice.deviceId field, not from the posted instance.
     */
    public void onEventMainThread(AddDevice addDevice) {
        isActivate(AddDevice.deviceId);
    }

    /**
     * Only the value 1 triggers a refresh; other integers posted on the bus are ignored.
     */
    public void onEventMainThread(Integer event) {
        if (event == 1)
            updateDeviceList();
    }

    /**
     * Opens the capture screen with the event's scan type. FLAG_ACTIVITY_CLEAR_TOP brings back a
     * capture activity already in the task and closes the activities above it.
     */
    public void onEventMainThread(ScanQRCode scanQRCode) {
        Intent intent = new Intent();
        intent.setClass(getContext(), System_Capture_Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("scanType", scanQRCode.type);
        getContext().startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }
}
