/*
 * Holds one page of plants. Only the item class is Serializable, so single items can go into an
 * Intent but the page cannot.
 */
package com.galdedex.splant.ModelLevel;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of getPlantWikiList and getPlantList: one page of plants.
 */
@SuppressWarnings("unused")
public class PlantListBean {

    /**
     * Null when the answer had no list.
     */
    private List<PlantItemInfo> plantListInfo;

    public List<PlantItemInfo> getPlantListInfo() {
        return plantListInfo;
    }

    /**
     * A plant of the list; Serializable so it can travel as an Intent extra.
     */
    public static class PlantItemInfo implements Serializable {
        /** Encyclopedia id of the plant. */
        private int wid;
        /**
         * Every field is an int or a String, so an item serializes whole.
         */
        private String plantname;
        private String imgurl;
        /** 1 flower, 2 foliage, 3 fruit. */
        private int type;

        public int getWid() {
            return wid;
        }

        public String getPlantname() {
            return plantname;
        }

        public String getImgurl() {
            return imgurl;
        }

        public int getType() {
            return type;
        }
    }
}
