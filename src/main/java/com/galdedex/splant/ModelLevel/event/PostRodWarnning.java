/*
 * Event holding a rod warning flag, a count, a position, an event code and a fragment tag as
 * public fields filled in by one constructor.
 */
package com.galdedex.splant.ModelLevel.event;

/**
 * Interactive control event
 */

public class PostRodWarnning {

    public boolean rodWarnning;

    public int postion;
    public int eventCode;
    public String fragmentTag;
    public int unRodWarnningCount;

    /**
     * The arguments come in a different order from the fields: the count comes second, ahead of
     * the position.
     */
    public PostRodWarnning(boolean rodWarnning, int unRodWarnningCount, int postion, int eventCode, String fragmentTag) {
        this.rodWarnning = rodWarnning;
        this.unRodWarnningCount = unRodWarnningCount;
        this.postion = postion;
        this.eventCode = eventCode;
        this.fragmentTag = fragmentTag;
    }

}
