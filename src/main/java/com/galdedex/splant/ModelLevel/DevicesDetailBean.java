/*
 * Wraps one Device from the detail answer; it is null if the answer has none.
 */
package com.galdedex.splant.ModelLevel;

/**
 * Answer of DevicesDetail: one device.
 */
@SuppressWarnings("unused")
public class DevicesDetailBean {

    private Device device;

    public Device getDevice() {
        return device;
    }
}
