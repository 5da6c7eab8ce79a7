package com.galdedex.splant.ModelLevel.event;

/**
 * Interactive control event
 */

public class PostRodWarnning {

    public static boolean rodWarnning;

    public static int postion;
    public static int eventCode;
    public static String fragmentTag;
    public static int unRodWarnningCount;

    /**
     * Every field is static, so each new PostRodWarnning replaces all five values for every
     * existing instance.
     */
    public PostRodWarnning(boolean rodWarnning, int unRodWarnningCount, int postion, int eventCode, String fragmentTag) {
        this.rodWarnning = rodWarnning;
        this.unRodWarnningCount = unRodWarnningCount;
        this.postion = postion;
        this.eventCode = eventCode;
        this.fragmentTag = fragmentTag;
    }

}
