package com.galdedex.splant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Welcome_Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the stand-in server, then the app from Gaiaa_Welcome_Activity, printing each
 * screen's class and visible texts. -Dsplant.steps="text:edt_account=13800000001;click:btn_next;..."
 * acts on the screens: click:<id>, text:<id>=<value> ($code = the last verification code),
 * check:<id>, longtap:<id>, drag:<seek bar id>=<progress>, pull:<list id> (pull to refresh),
 * scroll:<list id> (to its end), swipe:<pager id>, tap:<visible text> (on the screen or its dialog),
 * back, wait:<ms>, start (a new start); the phone and the server: qr:<text> (the scan screen's camera
 * sees it as a QR code), ssid:<name> (the phone's Wi-Fi), app:<package name> (the phone has that app
 * installed), grant (the user grants the storage permission),
 * offer:<name>=<code> (the server offers that app version), launch:<activity class> (opens a
 * registered screen that nothing in the app starts).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver(System.out);
        try {
            app.report("server " + app.server.getBaseUrl());
            app.launch(Gaiaa_Welcome_Activity.class);
            show(app);
            for (String step : System.getProperty("splant.steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    app.report("step " + step.trim());
                    act(app, step.trim());
                    show(app);
                }
            }
        } finally {
            app.close();
        }
    }

    private static void show(AppDriver app) {
        app.pump(3000);
        if (app.current() != null) {
            app.report(app.current().getClass().getSimpleName() + ": "
                    + AppDriver.texts(app.current().getWindow().getDecorView()));
        }
        Dialog dialog = app.lastDialog();
        if (dialog != null && dialog.isShowing()) {
            app.report("dialog: " + AppDriver.texts(dialog.getWindow().getDecorView()));
        }
    }

    private static void act(AppDriver app, String step) throws Exception {
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "click":
                app.click(id(app, arg));
                break;
            case "text":
                String value = arg.substring(arg.indexOf('=') + 1).replace("$code", String.valueOf(app.lastCode()));
                app.type(id(app, arg.substring(0, arg.indexOf('='))), value);
                break;
            case "check":
                CheckBox box = app.view(id(app, arg));
                if (!box.isChecked()) {
                    box.performClick();
                }
                break;
            case "longtap":
                app.view(id(app, arg)).performLongClick();
                break;
            case "tap":
                List<View> found = new ArrayList<>();
                Dialog dialog = app.lastDialog();
                if (dialog != null && dialog.isShowing()) {
                    find(dialog.getWindow().getDecorView(), arg, found);
                }
                find(app.current().getWindow().getDecorView(), arg, found);
                found.get(0).performClick();
                break;
            case "drag":
                app.drag(id(app, arg.substring(0, arg.indexOf('='))), Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                break;
            case "pull":
                app.pull(id(app, arg));
                break;
            case "scroll":
                RecyclerView list = app.view(id(app, arg));
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                break;
            case "swipe":
                ViewPager pager = app.view(id(app, arg));
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
            case "back":
                app.current().onBackPressed();
                break;
            case "wait":
                app.pump(Long.parseLong(arg));
                break;
            case "qr":
                app.showQrCode(arg);
                break;
            case "ssid":
                app.joinWifi(arg);
                break;
            case "app":
                PackageInfo installed = new PackageInfo();
                installed.packageName = arg;
                shadowOf(app.app.getPackageManager()).installPackage(installed);
                break;
            case "grant":
                shadowOf(app.app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE");
                break;
            case "offer":
                app.server.setOfferedVersion(arg.split("=")[0], Integer.parseInt(arg.split("=")[1]));
                break;
            case "launch":
                app.launch(Class.forName(arg).asSubclass(Activity.class));
                break;
            case "start":
                app.launch(Gaiaa_Welcome_Activity.class);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static int id(AppDriver app, String name) {
        return app.app.getResources().getIdentifier(name, "id", app.app.getPackageName());
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView
                && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                find(((android.view.ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
