/*
 * Wraps the device-list answer. getDevicelist returns null when the answer carried no list.
 */
package com.galdedex.splant.ModelLevel;

import java.util.List;

/**
 * Answer of DevicesList: the user's devices.
 */
@SuppressWarnings("unused")
public class DeviceListBean {

    private List<Device> devicelist;

    public List<Device> getDevicelist() {
        return devicelist;
    }
}
