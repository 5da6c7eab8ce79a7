/*
 * Shows each entry of Global.deviceList as a ViewPager page with a row of dot indicators. Each
 * device gets a Gaiaa or GaiaaMini fragment, and the entry whose devid is "0" gets an add-device
 * fragment. Pages are built once the view exists, and updateDatas rebuilds them with a new adapter
 * after the list changes. When a page becomes current, its fragment is given its Device or asked
 * to load data, except for the last page. Data loading waits for Global.udpService and retries
 * once after 1.5 seconds.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ibalife.ibashop.autolayout.AutoLinearLayout;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Dimen_Util;
import com.galdedex.splant.UILevel.System_ViewPagerStateFragment_Adapter;
import com.galdedex.splant.UILevel.Utils.sPlantUitl;

import java.util.ArrayList;
import java.util.List;

public class Gaiaa_Devices_Slide_Fragment extends Fragment{
    /**
     * Matches Global.deviceList and the dots in ll_points by index, and is rebuilt in place by
     * initFragmetList.
     */
    List<Fragment> mDeviceFragments = new ArrayList<>();
    private ViewPager vp_devices;
    private LinearLayout ll_points;

    private System_ViewPagerStateFragment_Adapter mViewPagerFragmentAdapter;

    /**
     * Set once the view and pages exist; before that, getDeviceDatas and updateDatas do nothing,
     * so calls from the parent made before view creation are ignored.
     */
    private boolean isInit = false;

    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Pages are built only once per instance; later calls return the cached view.
        if(mView == null){
            mView = inflater.inflate(R.layout.gaiaa_devices_slide_fragment,null);

            vp_devices=(ViewPager)mView.findViewById(R.id.vp_devices);
            ll_points=(LinearLayout)mView.findViewById(R.id.ll_points);

            initFragmetList();
            initViewPager();

            isInit=true;

            getDeviceDatas();
        }

        return mView;
    }

    private void initFragmetList() {
        // A null or empty list leaves the previous pages and dots untouched.
        if (Global.deviceList != null && Global.deviceList.size() > 0) {
            mDeviceFragments.clear();

            if (ll_points != null)
                ll_points.removeAllViews();

            for (int i = 0; i < Global.deviceList.size(); i++) {
                Device device = Global.deviceList.get(i);

                Bundle bundle = new Bundle();
                bundle.putString("deviceId", device.getDevicesid());
                // The tag joins the id and the current mode; for example, id "A1" in slide mode
                // gives "A1_2".
                bundle.putString("fragmentTag", device.getDevicesid() + "_" + Global.displayMode);

                // The add-device page is created without an arguments bundle, unlike the device
                // pages.
                if (device.getDevid().equals("0")) {
                    mDeviceFragments.add(new Gaiaa_AddDevice_Fragment());
                } else {
                    // Type 1 gets the full Gaiaa page and every other type gets the mini page;
                    // changeDevice and getDeviceData cast by the same rule.
                    if (device.getType() == 1) {
                        Gaiaa_Device_Gaiaa_Fragment gaiaaFragment = new Gaiaa_Device_Gaiaa_Fragment();
                        gaiaaFragment.setArguments(bundle);
                        mDeviceFragments.add(gaiaaFragment);
                    } else {
                        Gaiaa_Device_GaiaaMini_Fragment gaiaaMiniFragment = new Gaiaa_Device_GaiaaMini_Fragment();
                        gaiaaMiniFragment.setArguments(bundle);
                        mDeviceFragments.add(gaiaaMiniFragment);
                    }
                }

                ImageView img_point = new ImageView(getContext());
                // Each dot is 5 dp square, while the right and bottom margins are raw pixels.
                AutoLinearLayout.LayoutParams layoutParams = new AutoLinearLayout.LayoutParams(System_Dimen_Util.dip2px(getContext(), 5.0F), System_Dimen_Util.dip2px(getContext(), 5.0F));
                layoutParams.setMargins(0, 0, 5, 1);
                img_point.setLayoutParams(layoutParams);

                // The first dot starts selected to match the page 0 set in initViewPager.
                if (i == 0)
                    img_point.setBackground(getResources().getDrawable(R.drawable.system_circular_05));
                else
                    img_point.setBackground(getResources().getDrawable(R.drawable.system_circular_06));

                ll_points.addView(img_point);
            }
        }
    }

    private void initViewPager(){
        // Each call builds a new adapter over the same fragment list, so a rebuild replaces all
        // pages and returns to page 0.
        mViewPagerFragmentAdapter = new System_ViewPagerStateFragment_Adapter(getChildFragmentManager(), mDeviceFragments);
        vp_devices.addOnPageChangeListener(new ViewPagetOnPagerChangedLisenter());
        vp_devices.setAdapter(mViewPagerFragmentAdapter);

        vp_devices.setCurrentItem(0);
    }

    /**
     * Loads data for the current page once the view exists and the list has more than one entry;
     * nothing loads when the current page is the last one. It is public so the parent can call it
     * when it shows this fragment again.
     */
    public void getDeviceDatas() {
        if(Global.deviceList.size()>1&&isInit){
            if(Global.udpService!=null){
                if (vp_devices != null && vp_devices.getCurrentItem() != mDeviceFragments.size() - 1)
                    getDeviceData(vp_devices.getCurrentItem());
            }else {
                // UDP service not ready yet: retry later
                handler.sendEmptyMessageDelayed(0,1500);
            }
        }
    }

    /**
     * After the rebuild the pager is on page 0, so setCurDevice pushes the first device unless
     * page 0 is also the last.
     */
    public void updateDatas(){
        if(isInit){
            initFragmetList();
            initViewPager();

            setCurDevice();
        }
    }

    /**
     * Keeps the adapter's selection and the dots in step with the current page. For example, with
     * three pages, selecting 1 highlights the middle dot and updates the device on page 1, while
     * selecting 2 only moves the dot.
     */
    private class ViewPagetOnPagerChangedLisenter implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageSelected(int position) {
            mViewPagerFragmentAdapter.setSelectedItem(position);

            for(int i=0 ; i < ll_points.getChildCount() ;i++){
                ImageView img_point=(ImageView)ll_points.getChildAt(i);

                if(i==position)
                    img_point.setBackground(getResources().getDrawable(R.drawable.system_circular_05));
                else
                    img_point.setBackground(getResources().getDrawable(R.drawable.system_circular_06));
            }

            if(position!=mDeviceFragments.size()-1)
                changeDevice(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Maps the page's device id back to the current Device through sPlantUitl. If no device is
     * found, the page is left as it is; otherwise the page is cast by the type rule used to build
     * it and given the device.
     */
    private void changeDevice(int pos){
        Fragment curDeviceFragment = mDeviceFragments.get(pos);
        Bundle bundle = curDeviceFragment.getArguments();
        String deviceId = bundle.getString("deviceId");
        Device curDevice = sPlantUitl.getDevice(deviceId);

        if(curDevice!=null) {
            if (curDevice.getType() == 1) {
                Gaiaa_Device_Gaiaa_Fragment gaiaaFragment = (Gaiaa_Device_Gaiaa_Fragment) curDeviceFragment;
                gaiaaFragment.changeDevice(curDevice);
            } else {
                Gaiaa_Device_GaiaaMini_Fragment gaiaaMiniFragment = (Gaiaa_Device_GaiaaMini_Fragment) curDeviceFragment;
                gaiaaMiniFragment.changeDevice(curDevice);
            }
        }
    }

    private void setCurDevice(){
        if (vp_devices != null && vp_devices.getCurrentItem() != mDeviceFragments.size() - 1)
            changeDevice(vp_devices.getCurrentItem());
    }

    /**
     * Same lookup as changeDevice, but calls getDeviceChangelessDatas on the page with its device
     * id and a true flag.
     */
    private void getDeviceData(int pos){
        Fragment curDeviceFragment = mDeviceFragments.get(pos);
        Bundle bundle = curDeviceFragment.getArguments();
        String deviceId = bundle.getString("deviceId");
        Device curDevice = sPlantUitl.getDevice(deviceId);

        if(curDevice!=null) {
            if (curDevice.getType() == 1) {
                Gaiaa_Device_Gaiaa_Fragment gaiaaFragment = (Gaiaa_Device_Gaiaa_Fragment) curDeviceFragment;
                gaiaaFragment.getDeviceChangelessDatas(getContext(), curDevice.getDevicesid(),true);
            } else {
                Gaiaa_Device_GaiaaMini_Fragment gaiaaMiniFragment = (Gaiaa_Device_GaiaaMini_Fragment) curDeviceFragment;
                gaiaaMiniFragment.getDeviceChangelessDatas(getContext(), curDevice.getDevicesid(),true);
            }
        }
    }

    /**
     * Handles the delayed retry from getDeviceDatas. It checks udpService once more without
     * rescheduling, so if the service is still missing, nothing loads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Global.udpService != null) {
                if (vp_devices != null && vp_devices.getCurrentItem() != mDeviceFragments.size() - 1)
                    getDeviceData(vp_devices.getCurrentItem());
            }
        }
    };
}
