/*
 * Posts one system notification built from an icon, a title and a text. Tapping the notification
 * starts the given activity as a new launcher-category task, using the Context passed to the
 * constructor.
 */
package com.galdedex.splant.SystemDefinedLevel.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Notice {
    private Context context;
    public Notice(Context context) {
        super();
        this.context = context;
    }

    /**
     * Every call uses notification id 100, so a new notice replaces the one still shown instead of
     * adding a second one.
     */
    public void ShowNotice(int noticeIcon, String noticeTitle, String noticeContent, Class<?> actionActivity) {
        NotificationManager barmanager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(noticeIcon);
        builder.setContentTitle(noticeTitle);//设置通知栏标题
        builder.setContentText(noticeContent);//设置通知栏显示内容
        // 定义Notification的各种属性
        Intent intent = new Intent(context, actionActivity);//点击该通知后要跳转的Activity
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent may be fired from outside any
        // activity, and the reset flag brings the task to a clean state when it is relaunched.
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context,0,intent , 0);
        builder.setContentIntent(contentIntent);
        Notification notification=builder.getNotification();
        // These are plain assignments, so they replace any flags and defaults the builder set:
        // only auto-cancel and the default sound remain.
        notification.flags = Notification.FLAG_AUTO_CANCEL;//点击清除按钮或点击通知后，通知将会消失
        notification.defaults = Notification.DEFAULT_SOUND;//声音默认
        barmanager.notify(100,notification);
    }
}
