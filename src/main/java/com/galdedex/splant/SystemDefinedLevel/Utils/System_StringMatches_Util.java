/*
 * Both patterns are compiled once and must match the whole string, so leading or trailing text
 * fails; a null argument throws NullPointerException.
 */
package com.galdedex.splant.SystemDefinedLevel.Utils;

import java.util.regex.Pattern;

/**
 * Checks of account names typed by the user.
 */
public class System_StringMatches_Util {

    private static final Pattern CHINA_PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * @return true for a mainland China mobile number: 11 digits starting with 1.
     */
    public static boolean isChinaPhoneLegal(String str) {
        return CHINA_PHONE.matcher(str).matches();
    }

    /**
     * @return true for an e-mail address of the form name@domain.tld.
     */
    public static boolean isEmail(String str) {
        return EMAIL.matcher(str).matches();
    }
}
