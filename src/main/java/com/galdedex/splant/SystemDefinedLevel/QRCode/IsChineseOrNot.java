/*
 * Two static checks on the character values of a string.
 */
package com.galdedex.splant.SystemDefinedLevel.QRCode;

public class IsChineseOrNot {

    public static final boolean isChineseCharacter(String str) {
        char[] ch = str.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            // Returns false at the first char equal to 65533 or 65535. Every other value passes,
            // so an empty string returns true. A null str throws.
            if (!((ch[i] >= 0 && ch[i] < 65533) || (ch[i] > 65533 && ch[i] < 65535))) {
                return false;
            }
        }
        return true;
    }

    public static final boolean isSpecialCharacter(String str) {
        // True when str contains this fixed literal anywhere. A null str throws.
        if (str.contains("ï¿½")) {
            return true;
        } else {
            return false;
        }
    }
}
