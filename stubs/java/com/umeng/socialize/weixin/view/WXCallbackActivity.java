/*
 * Stand-in for the UMeng social SDK (com.umeng.socialize): the activity WeChat returns to. The
 * stand-in signs in without WeChat, so nothing enters it; it does nothing.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;

/**
 * An empty Activity for the app's WXEntryActivity to extend.
 */
public class WXCallbackActivity extends Activity {
}
