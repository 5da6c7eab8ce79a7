package com.galdedex.splant.ModelLevel.event;

/**
 * Language change event
 */

public class LanguageChange {

    /**
     * 在判断的时候，只做类型判断,可以如此简单...很方便
     */

    public LanguageChange(){}

}
