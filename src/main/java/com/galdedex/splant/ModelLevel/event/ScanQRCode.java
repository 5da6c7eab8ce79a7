package com.galdedex.splant.ModelLevel.event;

public class ScanQRCode {

    public static int type;

    /**
     * type is static; each new ScanQRCode replaces it for all instances.
     */
    public ScanQRCode(int type) {
        this.type = type;
    }

}
