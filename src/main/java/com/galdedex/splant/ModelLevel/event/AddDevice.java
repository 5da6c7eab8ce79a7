/*
 * Event carrying a device id, kept in a static field that every instance shares.
 */
package com.galdedex.splant.ModelLevel.event;

public class AddDevice {

    public static String deviceId;

    public AddDevice(String deviceId) {
        this.deviceId = deviceId;
    }
}
