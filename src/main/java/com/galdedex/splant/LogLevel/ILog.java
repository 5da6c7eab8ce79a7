/*
 * Declares six logging calls, each taking a tag and a message.
 */
package com.galdedex.splant.LogLevel;

public interface ILog {
    void loga(String tag, String msg);
    void logd(String tag, String msg);
    void loge(String tag, String msg);
    void logi(String tag, String msg);
    void logw(String tag, String msg);
    void logv(String tag, String msg);
}
