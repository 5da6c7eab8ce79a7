/*
 * Event carrying a chosen plant and a device id; both fields are static, so every instance reads
 * the values from the most recent construction.
 */
package com.galdedex.splant.ModelLevel.event;

import com.galdedex.splant.ModelLevel.PlantInfoListBean;

public class AddPlant {

    public static PlantInfoListBean.PlantInfo plantInfo;
    public static String devicesId;

    public AddPlant(PlantInfoListBean.PlantInfo plantInfo, String devicesId) {
        this.plantInfo = plantInfo;
        this.devicesId = devicesId;
    }
}
