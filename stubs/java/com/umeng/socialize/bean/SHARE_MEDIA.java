/*
 * Stand-in for the UMeng social SDK (com.umeng.socialize): the sign-in platforms the app uses.
 */
package com.umeng.socialize.bean;

/**
 * WEIXIN is WeChat, SINA is Sina Weibo.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    SINA
}
