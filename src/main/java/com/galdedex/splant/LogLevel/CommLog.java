/*
 * Collects communication logs in BaseLog's per-level lists through one shared instance, and each
 * ILog method adds to the list of its own level under that list's cap.
 */
package com.galdedex.splant.LogLevel;

import android.content.Context;

public class CommLog extends BaseLog implements ILog{

    /**
     * volatile so that double-checked creation publishes a fully built instance; the first
     * caller's Context is the one kept.
     */
    private static volatile CommLog commLog;
    public static CommLog getInstance(Context context){
        if(commLog == null){
            synchronized (CommLog.class) {
                if(commLog == null){
                    commLog = new CommLog(context);
                }
            }
        }
        return commLog;
    }
    /**
     * Every entry this class adds gets id 0.
     */
    private final int LOG_ID = 0;
    private CommLog(Context context) {
        super(context);
    }

    @Override
    public void loga(String tag, String msg) {

        addLog(assertLogList, LOG_ASSERT_MAXCOUNT, 
            LOG_ID, tag, msg);
    }

    @Override
    public void logd(String tag, String msg) {

        addLog(debugLogList, LOG_DEBUG_MAXCOUNT, 
            LOG_ID, tag, msg);
    }

    @Override
    public void loge(String tag, String msg) {
        addLog(errorLogList, LOG_ERROR_MAXCOUNT, 
            LOG_ID, tag, msg);
    }

    @Override
    public void logi(String tag, String msg) {
        addLog(infoLogList, LOG_INFO_MAXCOUNT, 
            LOG_ID, tag, msg);
    }

    @Override
    public void logw(String tag, String msg) {
        addLog(warnLogList, LOG_WARN_MAXCOUNT, 
            LOG_ID, tag, msg);
    }

    @Override
    public void logv(String tag, String msg) {
        addLog(verboseLogList, LOG_VERBOSE_MAXCOUNT, 
            LOG_ID, tag, msg);
    }
}
