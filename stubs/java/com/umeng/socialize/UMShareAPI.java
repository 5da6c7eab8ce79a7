/*
 * Stand-in for the UMeng social SDK (com.umeng.socialize): WeChat and Sina Weibo sign-in. No
 * network: a plain dialog stands for the platform's authorisation page, and the account id is
 * one random id per platform kept in the app's SharedPreferences, so one install always signs in
 * as the same account.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Entry point of the sign-in stand-in.
 */
public class UMShareAPI {
    private static final String PREFS = "umeng_standin";
    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * Whether the platform's app is installed: "com.tencent.mm" for WEIXIN, "com.sina.weibo" for
     * SINA.
     */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        String pkg = platform == SHARE_MEDIA.WEIXIN ? "com.tencent.mm" : "com.sina.weibo";
        try {
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * WEIXIN without WeChat installed: onError at once. Otherwise a dialog asks to authorise;
     * Authorize calls onComplete with tokens and the account id, Cancel or dismissing calls
     * onCancel. The dialog is shown from a later main-thread message, so it lies above any dialog
     * the caller shows right after this call.
     */
    public void doOauthVerify(final Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (platform == SHARE_MEDIA.WEIXIN && !isInstall(activity, platform)) {
            listener.onError(platform, 0, new Throwable("WeChat is not installed"));
            return;
        }
        final String name = platform == SHARE_MEDIA.WEIXIN ? "WeChat" : "Sina";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    listener.onCancel(platform, 0);
                    return;
                }
                final boolean[] authorized = {false};
                new AlertDialog.Builder(activity)
                        .setTitle(name)
                        .setMessage("Sign in to sPlant with " + name + "?")
                        .setPositiveButton("Authorize", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                authorized[0] = true;
                                listener.onComplete(platform, 0, authData(activity, platform));
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!authorized[0]) {
                                    listener.onCancel(platform, 0);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /** Nothing to do: the stand-in starts no other activity. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * New random tokens, and the platform's account id, created on first use and kept.
     */
    private static Map<String, String> authData(Context context, SHARE_MEDIA platform) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = platform.name() + "_id";
        String id = prefs.getString(key, null);
        if (id == null) {
            id = randomId();
            prefs.edit().putString(key, id).apply();
        }
        Map<String, String> data = new HashMap<>();
        data.put("access_token", randomId());
        data.put("refresh_token", randomId());
        data.put(platform == SHARE_MEDIA.WEIXIN ? "openid" : "uid", id);
        return data;
    }

    private static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
