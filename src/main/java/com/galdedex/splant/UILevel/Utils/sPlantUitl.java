/*
 * Maps a numeric type id to the colour and drawable resources used to style it, and looks up or
 * replaces entries in the shared Global.deviceList by device id. Every mapping checks ids 1, 2 and
 * 3 in turn and falls back to a fourth resource for any other value.
 */
package com.galdedex.splant.UILevel.Utils;

import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.R;

public class sPlantUitl {
    /**
     * The order is not by number: 1 gives color1, 2 gives color0, 3 gives color2, and anything
     * else, such as 0 or 7, gives color3.
     */
    public static int getBgColor(int typeId) {
        int bgColor;

        if (typeId == 1) {
            bgColor = R.color.gaiaa_encyfragment_color1;
        } else if (typeId == 2) {
            bgColor = R.color.gaiaa_encyfragment_color0;
        } else if (typeId == 3) {
            bgColor = R.color.gaiaa_encyfragment_color2;
        } else {
            bgColor = R.color.gaiaa_encyfragment_color3;
        }

        return bgColor;
    }

    public static int getButtonBg(int typeId) {
        int buttonBg;

        if (typeId == 1) {
            buttonBg = R.drawable.system_btn_chick_bg_03;
        } else if (typeId == 2) {
            buttonBg = R.drawable.system_btn_chick_bg_04;
        } else if (typeId == 3) {
            buttonBg = R.drawable.system_btn_chick_bg_05;
        } else {
            buttonBg = R.drawable.system_btn_chick_bg_02;
        }

        return buttonBg;
    }

    /**
     * The fallback is a colour resource rather than a drawable, so callers must set it in a way
     * that accepts either kind of resource id.
     */
    public static int getImageBg(int typeId) {
        int imageBg;

        if (typeId == 1) {
            imageBg = R.drawable.system_circular_01;
        } else if (typeId == 2) {
            imageBg = R.drawable.system_circular_00;
        } else if (typeId == 3) {
            imageBg = R.drawable.system_circular_02;
        } else {
            imageBg = R.color.gaiaa_plant_bg_color0;
        }

        return imageBg;
    }

    /**
     * Walks the list by index, compares each getDevicesid() with deviceId using equals, and stops
     * at the first match. It returns null when nothing in the scanned range matches.
     */
    public static Device getDevice(String deviceId) {
        Device device = null;
        for (int i = 0; i < (Global.deviceList.size() - 1); i++) {
            Device curDevice = Global.deviceList.get(i);

            if (curDevice.getDevicesid().equals(deviceId)) {
                device = curDevice;
                break;
            }
        }
        return device;
    }

    /**
     * Uses the same index walk as getDevice and replaces the first entry with the same id in
     * place. If there is no match, the list is left unchanged and the device is not added.
     */
    public static void updateDevice(Device device) {
        for (int i = 0; i < (Global.deviceList.size() - 1); i++) {
            Device curDevice = Global.deviceList.get(i);

            if (curDevice.getDevicesid().equals(device.getDevicesid())) {
                Global.deviceList.set(i, device);
                break;
            }
        }
    }

}
