/*
 * Listens for the install_and_start broadcast and opens the welcome screen; any other action is
 * ignored.
 */
package com.galdedex.splant.SystemDefinedLevel.AutoStartApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Welcome_Activity;

/**
 * Starts the app again after an update was installed; UpdateManager.setAutoStart sends the
 * "install_and_start" broadcast through an alarm.
 */
public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("install_and_start".equals(intent.getAction())) {
            Intent start = new Intent(context, Gaiaa_Welcome_Activity.class);
            // A receiver has no activity task of its own, so starting an activity from its context
            // needs this flag.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start);
        }
    }
}
