/*
 * Stand-in for the UMeng social SDK (com.umeng.socialize): the result callbacks of
 * UMShareAPI.doOauthVerify.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Exactly one method is called per doOauthVerify, on the main thread.
 */
public interface UMAuthListener {

    /**
     * @param data "access_token", "refresh_token" and the account id: "openid" (WEIXIN) or "uid"
     *             (SINA)
     */
    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

    void onError(SHARE_MEDIA platform, int action, Throwable t);

    void onCancel(SHARE_MEDIA platform, int action);
}
