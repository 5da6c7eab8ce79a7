package com.galdedex.splant.LogLevel;

/**
 * CommLog stores the first argument as each entry's tag.
 */
public interface ILog {
    void loga(String level, String msg);
    void logd(String level, String msg);
    void loge(String level, String msg);
    void logi(String level, String msg);
    void logw(String level, String msg);
    void logv(String level, String msg);
}
