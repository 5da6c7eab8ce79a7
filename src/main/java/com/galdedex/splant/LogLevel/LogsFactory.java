/*
 * Returns the shared CommLog as an ILog, the same instance on every call.
 */
package com.galdedex.splant.LogLevel;

import android.content.Context;

public class LogsFactory {

    public static ILog createCommLog(Context context){
        return CommLog.getInstance(context);
    }
}
