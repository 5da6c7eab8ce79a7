/*
 * Holds the encyclopedia's plant types as received. The only field that can change is tid, through
 * setTid.
 */
package com.galdedex.splant.ModelLevel;

import java.util.List;

/**
 * Answer of getPlantType: the plant types of the encyclopedia.
 */
@SuppressWarnings("unused")
public class PlantTypeInfoListBean {

    /**
     * Null when the answer had no list.
     */
    private List<PlantTypeInfoBean> plantTypeInfoBeanList;

    public List<PlantTypeInfoBean> getPlantTypeInfoBeanList() {
        return plantTypeInfoBeanList;
    }

    /**
     * A plant type; tid -1 is the search cell the screens add themselves.
     */
    public static class PlantTypeInfoBean {
        private int tid;
        private String typename;
        /**
         * A second name field, returned as sent.
         */
        private String typenameen;
        private String typeimg;

        /**
         * Only tid can change after the answer is read; the names and the image stay as sent.
         */
        public void setTid(int tid) {
            this.tid = tid;
        }

        public int getTid() {
            return tid;
        }

        public String getTypename() {
            return typename;
        }

        public String getTypenameen() {
            return typenameen;
        }

        public String getTypeimg() {
            return typeimg;
        }
    }
}
