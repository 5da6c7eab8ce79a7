/*
 * Stand-in for the HiFlying SmartLink SDK (com.hiflying.smartlink): the device module that
 * answered a Wi-Fi set-up run.
 */
package com.hiflying.smartlink;

/**
 * Holds the MAC address the device reported (as sent, e.g. 12 hex digits without separators).
 */
public class SmartLinkedModule {
    private final String mac;

    public SmartLinkedModule(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }
}
