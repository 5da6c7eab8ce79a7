/*
 * Keeps in-memory logs in six bounded lists, one per level. Each list holds its newest entry first
 * and drops its oldest entry when full. Subclasses call addLog with a list and that list's cap.
 * getJsonArrayLogs turns a list into a JSON array in newest-first order, and saveLog writes text
 * to a file through FilesManager with GBK as the encoding name.
 */
package com.galdedex.splant.LogLevel;

import android.content.Context;

import com.galdedex.splant.SystemDefinedLevel.FilesManager.FilesManager;

import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLog {

    /**
     * Caps per list: the info list holds up to 1000 entries and each other level holds 500.
     */
    protected final int LOG_ASSERT_MAXCOUNT = 500;
    protected final int LOG_DEBUG_MAXCOUNT = 500;
    protected final int LOG_ERROR_MAXCOUNT = 500;
    protected final int LOG_INFO_MAXCOUNT = 1000;
    protected final int LOG_VERBOSE_MAXCOUNT = 500;
    protected final int LOG_WARN_MAXCOUNT = 500;
    protected final LinkedList<MyLog> assertLogList = new LinkedList<MyLog>();
    protected final LinkedList<MyLog> debugLogList = new LinkedList<MyLog>();
    protected final LinkedList<MyLog> errorLogList = new LinkedList<MyLog>();
    protected final LinkedList<MyLog> infoLogList = new LinkedList<MyLog>();
    protected final LinkedList<MyLog> verboseLogList = new LinkedList<MyLog>();
    protected final LinkedList<MyLog> warnLogList = new LinkedList<MyLog>();

    private FilesManager mFilesManager;

    public BaseLog(Context context){
        mFilesManager = new FilesManager(context);
    }

    /**
     * 创建日志JSON对象
     *
     * @param myLog
     * @return 返回创建的情况日志Json对象
     */
    protected JSONObject createJsonLog(MyLog myLog) {
        // If put throws, the object built so far is returned and may lack the later fields.
        JSONObject jsonLog = null;
        try {
            jsonLog = new JSONObject();
            jsonLog.put("id", myLog.logId);
            jsonLog.put("date", myLog.logDate);
            jsonLog.put("tag", myLog.logTag);
            jsonLog.put("msg", myLog.logMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonLog;
    }

    /**
     * 得到所有日志Json数组对象
     *
     * @param myLogList
     * @return 返回所有情况Json数组
     */
    protected JSONArray getJsonArrayLogs(LinkedList<MyLog> myLogList) {
        JSONArray jsonArrayLog = new JSONArray();
        for (MyLog myLog : myLogList) {
            jsonArrayLog.put(createJsonLog(myLog));
        }
        return jsonArrayLog;
    }

    protected void saveLog(String fileSrc, String logsContent){
        mFilesManager.saveFile(fileSrc, logsContent, "GBK");
    }

    protected MyLog getMyLog(int logId, String tag, String msg) {
        MyLog myLog = new MyLog();
        myLog.logId = logId;
        // Stamped with the time the entry is created.
        myLog.logDate = new Date();
        myLog.logTag = tag;
        myLog.logMsg = msg;
        return myLog;
    }

    /**
     * Example with maxSize 500: a list already holding 500 entries loses its last (oldest) one,
     * then the new entry goes first, so the size stays 500.
     */
    protected void addLog(LinkedList<MyLog> logList, int maxSize, int logId, String tag, String msg) {
        MyLog myLog = getMyLog(logId, tag, msg);
        if (logList.size() >= maxSize) {
            logList.removeLast();
        }
        logList.addFirst(myLog);
    }
}
