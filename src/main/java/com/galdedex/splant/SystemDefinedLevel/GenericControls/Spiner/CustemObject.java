/*
 * Wraps one string, data, empty by default, which toString returns unchanged.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.Spiner;

public class CustemObject {
    public String data = "";

    @Override
    public String toString() {
        return data;
    }
}
