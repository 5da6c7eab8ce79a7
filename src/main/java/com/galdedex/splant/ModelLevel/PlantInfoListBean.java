/*
 * Holds the plants bound to one device. Its PlantInfo type is also what PlantBean returns for a
 * newly bound plant.
 */
package com.galdedex.splant.ModelLevel;

import java.util.List;

/**
 * Answer of plantInfoList: the plants bound to a device.
 */
@SuppressWarnings("unused")
public class PlantInfoListBean {

    /**
     * Null when the answer had no list.
     */
    private List<PlantInfo> plantInfolist;

    public List<PlantInfo> getPlantInfolist() {
        return plantInfolist;
    }

    /**
     * A plant bound to a device.
     */
    public static class PlantInfo {
        /**
         * pid stays text while devplantid is a number, matching how the answer sends them.
         */
        private String pid;
        /** Id of the binding of this plant to the device. */
        private int devplantid;
        private int type;
        private String imgurl;
        /** Number of abnormalities the server knows of. */
        private int total;
        /**
         * Kept as the server's number; nothing here checks its range.
         */
        private int maxmoisture;

        public String getPid() {
            return pid;
        }

        public int getDevplantid() {
            return devplantid;
        }

        public int getType() {
            return type;
        }

        public String getImgurl() {
            return imgurl;
        }

        public int getTotal() {
            return total;
        }

        public int getMaxmoisture() {
            return maxmoisture;
        }
    }
}
