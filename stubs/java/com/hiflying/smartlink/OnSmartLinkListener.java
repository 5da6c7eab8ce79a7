/*
 * Stand-in for the HiFlying SmartLink SDK (com.hiflying.smartlink): the results of a device
 * Wi-Fi set-up run.
 */
package com.hiflying.smartlink;

/**
 * Called on the main thread: onLinked then onCompleted when a device answers, or onTimeOut.
 */
public interface OnSmartLinkListener {

    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
