/*
 * Reuses the plant type of PlantInfoListBean, so a bound plant has the same shape in both answers.
 */
package com.galdedex.splant.ModelLevel;

/**
 * Answer of deviceAddPlantByPlant: the plant just bound to the device.
 */
@SuppressWarnings("unused")
public class PlantBean {

    private PlantInfoListBean.PlantInfo plantInfo;

    public PlantInfoListBean.PlantInfo getPlantInfo() {
        return plantInfo;
    }
}
