package com.galdedex.splant.ModelLevel.event;

/**
 * device add plant event
 */

public class DeviceAddPlant {

    public static int postion;
    public static String plantId;
    public int eventCode = 0;
    public static String fragmentTag;

    /**
     * Only eventCode is per instance; plantId, postion and fragmentTag are static and overwritten
     * by each new event.
     */
    public DeviceAddPlant(String plantId, int postion, int eventCode, String fragmentTag) {
        this.plantId = plantId;
        this.postion = postion;
        this.eventCode = eventCode;
        this.fragmentTag = fragmentTag;
    }
}
