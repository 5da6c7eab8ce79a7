/*
 * Event holding a single int type set by whoever constructs it.
 */
package com.galdedex.splant.ModelLevel.event;

public class ScanQRCode {

    public int type;

    public ScanQRCode(int type) {
        this.type = type;
    }

}
