/*
 * Wraps one response about a plant: an integer status, a message and a nested PlantDetail holding
 * the plant's names, image, schedule, moisture and nutrient bounds, its device and position, and
 * three flags. Nothing here checks succeed before plantDetail is read, so callers decide how a
 * failed status is handled. plantDetail stays null until setPlantdetail is called.
 */
package com.galdedex.splant.ModelLevel;

@SuppressWarnings("unused")
public class PlantDetailBean {

    /**
     * Integer status code whose values are not interpreted anywhere in this class.
     */
    private int succeed;
    private String message;
    /**
     * Stays null until setPlantdetail runs, so getPlantDetail can return null.
     */
    private PlantDetail plantDetail;

    public void setSucceed(int succeed) {
        this.succeed = succeed;
    }

    public int getSucceed() {
        return succeed;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setPlantdetail(PlantDetail plantdetail) {
        this.plantDetail = plantdetail;
    }

    public PlantDetail getPlantDetail() {
        return plantDetail;
    }

    /**
     * Declared static so it can be created without an enclosing PlantDetailBean instance.
     */
    public static class PlantDetail {
        private String plantid;
        private String plantname;
        private String plantnameen;
        private String plantimage;
        /**
         * Stored exactly as given; like the other ints, it is 0 until its setter runs.
         */
        private int keepschedule;
        /**
         * The min and max pairs for moisture and soil nutrient are stored as given, and nothing
         * checks that min is at most max, so a min of 60 with a max of 40 is kept unchanged.
         */
        private int minmoisture;
        private int maxmoisture;
        private int minsoilnutrient;
        private int maxsoilnutrient;
        /**
         * devicesid and position tie the plant to a slot on a device, and position is a plain int
         * with no range check.
         */
        private String devicesid;
        private int position;
        private int type;
        /**
         * The three flags default to false and are read through getIs getters, following the same
         * get and set naming as every other accessor here.
         */
        private boolean ischangeplant;
        private boolean ismoisture;
        private boolean isnutrient;

        public void setDevicesid(String devicesid) {
            this.devicesid = devicesid;
        }

        public String getDevicesid() {
            return devicesid;
        }

        public void setPlantid(String plantid) {
            this.plantid = plantid;
        }

        public String getPlantid() {
            return plantid;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setPlantname(String plantname) {
            this.plantname = plantname;
        }

        public String getPlantname() {
            return plantname;
        }

        public void setPlantnameen(String plantnameen) {
            this.plantnameen = plantnameen;
        }

        public String getPlantnameen() {
            return plantnameen;
        }

        public void setPlantimage(String plantimage) {
            this.plantimage = plantimage;
        }

        public String getPlantimage() {
            return plantimage;
        }

        public void setKeepschedule(int keepschedule) {
            this.keepschedule = keepschedule;
        }

        public int getKeepschedule() {
            return keepschedule;
        }

        public void setMinmoisture(int minmoisture) {
            this.minmoisture = minmoisture;
        }

        public int getMinmoisture() {
            return minmoisture;
        }

        public void setMaxmoisture(int maxmoisture) {
            this.maxmoisture = maxmoisture;
        }

        public int getMaxmoisture() {
            return maxmoisture;
        }

        public void setMinsoilnutrient(int minsoilnutrient) {
            this.minsoilnutrient = minsoilnutrient;
        }

        public int getMinsoilnutrient() {
            return minsoilnutrient;
        }

        public void setMaxsoilnutrient(int maxsoilnutrient) {
            this.maxsoilnutrient = maxsoilnutrient;
        }

        public int getMaxsoilnutrient() {
            return maxsoilnutrient;
        }

        public void setIschangeplant(boolean ischangeplant) {
            this.ischangeplant = ischangeplant;
        }

        public boolean getIschangeplant() {
            return ischangeplant;
        }

        public void setIsmoisture(boolean ismoisture) {
            this.ismoisture = ismoisture;
        }

        public boolean getIsmoisture() {
            return ismoisture;
        }

        public void setIsnutrient(boolean isnutrient) {
            this.isnutrient = isnutrient;
        }

        public boolean getIsnutrient() {
            return isnutrient;
        }
    }

}
