/*
 * Event holding a plant id, a position, an event code and a fragment tag as public fields, all set
 * by the single constructor.
 */
package com.galdedex.splant.ModelLevel.event;

/**
 * device add plant event
 */

public class DeviceAddPlant {

    public int postion;
    public String plantId;
    /**
     * The initializer is always replaced by the constructor argument.
     */
    public int eventCode = 0;
    public String fragmentTag;

    public DeviceAddPlant(String plantId, int postion, int eventCode, String fragmentTag) {
        this.plantId = plantId;
        this.postion = postion;
        this.eventCode = eventCode;
        this.fragmentTag = fragmentTag;
    }
}
