package com.galdedex.splant.LogLevel;

import java.util.Date;

/**
 * 自定义日志对象，不利用系统自带的日志系统
 */
public class MyLog {

    /**
     * 日志id
     */
    public int logId;

    /**
     * 日志生成日期
     */
    public Date logDate;

    /**
     * 日志标签，相当于为日志进行分类
     */
    public String logTag;

    /**
     * 日志内容
     */
    public  String logMsg;
}
