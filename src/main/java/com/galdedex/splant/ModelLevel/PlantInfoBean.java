/*
 * Holds the plant encyclopedia answer as a list whose first element is the entry. Every value is
 * kept as the text received, and parsing is left to the caller.
 */
package com.galdedex.splant.ModelLevel;

import java.util.List;

/**
 * Answer of getPlantWiki: the encyclopedia entry of a plant (first element).
 */
@SuppressWarnings("unused")
public class PlantInfoBean {

    private List<PlantInfo> plantInfo;

    /**
     * Callers take element 0, so they must first check for an empty or null list.
     */
    public List<PlantInfo> getPlantInfo() {
        return plantInfo;
    }

    /**
     * Encyclopedia entry of a plant; every value is text.
     */
    public static class PlantInfo {
        private String imgurl;
        private String plantname;
        private String scientificname;
        /**
         * Kept as text; nothing here parses or checks it.
         */
        private String airhumidity;
        private String airtemp;
        /** Integer text. */
        private String matrixhumidity;
        /** Integer text. */
        private String matrixnutrition;
        private String content;
        private String shoppingurl;

        public String getImgurl() {
            return imgurl;
        }

        public String getPlantname() {
            return plantname;
        }

        public String getScientificname() {
            return scientificname;
        }

        public String getAirhumidity() {
            return airhumidity;
        }

        public String getAirtemp() {
            return airtemp;
        }

        /**
         * A caller that needs a number must parse this and handle text that is not an integer.
         */
        public String getMatrixhumidity() {
            return matrixhumidity;
        }

        public String getMatrixnutrition() {
            return matrixnutrition;
        }

        public String getContent() {
            return content;
        }

        /**
         * Returned as sent; nothing here checks that it is a link.
         */
        public String getShoppingurl() {
            return shoppingurl;
        }
    }
}
