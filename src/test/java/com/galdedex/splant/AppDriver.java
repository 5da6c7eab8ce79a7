/*
 * Keeps a stack of ActivityControllers that mirrors the app's screens: launch pushes one and stops
 * the old top. follow runs on every waitUntil pass; it turns started-activity intents into new
 * screens, pops finishing ones and resumes the screen underneath. Tests act on the current screen
 * through view lookups, clicks, typing and drags, then call waitUntil or pump so the main looper,
 * the app's threads and StubServer can progress. report writes each screen change, toast and
 * outside intent to out, and close must be the last call.
 */
package com.galdedex.splant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Guide_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Login_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Register0_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Register1_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Welcome_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_sPlantLogin_Activity;
import com.galdedex.splant.UILevel.gaiaa.Services.sPlantUdpService;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, as a phone would: follows the screens
 * it opens, finishes the ones it closes, and reports what they show. Used by the start and the tests.
 */
public class AppDriver {
    public final StubServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final ServiceController<sPlantUdpService> udpService;
    /**
     * Number of toasts already reported, compared with ShadowToast's running count to find the new
     * ones.
     */
    private int toastsSeen;

    public AppDriver(PrintStream out) throws IOException {
        this.out = out;
        server = StubServer.start(0);
        System.setProperty("splant.server", server.getBaseUrl());
        System.setProperty("splant.udp.host", "127.0.0.1");
        // Global's static fields outlive one driver in the same JVM, so they are reset to start-up
        // values before the app runs.
        Global.user = null;
        Global.deviceList.clear();
        Global.isInit = false;
        Global.isReCreate = false;
        Global.udpService = null;
        Global.displayMode = 0;
        Global.isUpdateDeviceList = false;
        // a phone with an SD card, a back camera, and the UDP service the system binds
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 reports a back-facing camera, which the scan screen's search for a back
        // camera then opens.
        ShadowCamera.addCameraInfo(0, back);
        udpService = Robolectric.buildService(sPlantUdpService.class).create();
        // A bindService call for sPlantUdpService then connects to the service instance created
        // here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, sPlantUdpService.class), udpService.get().onBind(null));
    }

    public <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        if (!screens.isEmpty()) {
            // The previous top is paused and stopped before the new screen's setup creates, starts
            // and resumes it.
            top().pause().stop();
        }
        screens.add(controller);
        controller.setup();
        report("screen " + screen.getSimpleName());
        return controller.get();
    }

    public <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(app, screen));
    }

    private ActivityController<? extends Activity> top() {
        return screens.get(screens.size() - 1);
    }

    /** The screen on top, or null when all are closed. */
    public Activity current() {
        // Null when no screen is open, so view, click and the other lookups need a screen on top.
        return screens.isEmpty() ? null : top().get();
    }

    /** Lets the app run (main looper, HTTP and UDP threads) until the condition holds or time runs out. */
    public boolean waitUntil(Callable<Boolean> condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // the app's clock moves as the real one does, so its timers and delays come due
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            follow();
            try {
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > deadline) {
                    return false;
                }
                // The real sleep gives the app's HTTP, UDP and decoding threads time to run. The
                // condition is checked at least once even when millis is 0, and an exception from
                // it, or an interrupt, comes out as RuntimeException.
                Thread.sleep(20);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void pump(long millis) {
        // The condition never holds, so this always runs for the full time.
        waitUntil(() -> false, millis);
    }

    /** Opens the screens the app started and closes the ones it finished. */
    private void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent with no component, such as the browser intent from openUrlBrowser, names
            // no screen class to launch, so it is only reported.
            if (next.getComponent() == null) {
                report("opens " + next.getAction() + " " + next.getData());
                continue;
            }
            try {
                launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> oldTop = top();
            // Walking from the top down keeps the indexes of unvisited screens valid as finished
            // ones are removed; only the old top was resumed, so only it is paused and stopped
            // before destroy.
            for (int i = screens.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> screen = screens.get(i);
                if (screen.get().isFinishing()) {
                    screens.remove(i);
                    (screen == oldTop ? screen.pause().stop() : screen).destroy();
                }
            }
            // A new top was stopped when a screen opened over it, so it is restarted and resumed.
            if (!screens.isEmpty() && top() != oldTop) {
                top().restart().resume();
                report("back to " + current().getClass().getSimpleName());
            }
        }
        // One report line per toast shown since the previous pass.
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            report("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V view(int id) {
        return (V) current().findViewById(id);
    }

    /** A finger tap: the view is pressed while its click runs. */
    public void click(int id) {
        View view = view(id);
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        // Idling the main looper runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls a list or a refresh layout down: its refresh listener runs. */
    public void pull(int id) {
        View view = view(id);
        if (view instanceof LRecyclerView) {
            ((LRecyclerView) view).refresh();
        } else {
            ((SwipeRefreshLayout) view).setRefreshing(true);
            // setRefreshing(true) does not call the listener, so the listener is read from
            // SwipeRefreshLayout's mListener field and called directly.
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view, "mListener").onRefresh();
        }
    }

    /** A finger drag on a seek bar to the given progress. */
    public void drag(int id, int progress) {
        SeekBar bar = view(id);
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Maps progress linearly onto the track between the paddings: track width 200, left
        // padding 10, max 100 and progress 30 give x = 70. The bar must be laid out, or its width
        // is 0.
        float x = bar.getPaddingLeft() + width * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        // The drag starts at the position of progress 0, moves to x and lifts there, 50 ms apart.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /**
     * Sets the text directly, so no key events or input method reach the field.
     */
    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The last verification code the server sent (printed in its log in place of the SMS). */
    public String lastCode() {
        // Locked on server.log while the server may be appending to it; the newest matching line
        // wins, and the word after its last space is returned.
        synchronized (server.log) {
            for (int i = server.log.size() - 1; i >= 0; i--) {
                String line = server.log.get(i);
                if (line.contains("verification code for ")) {
                    return line.substring(line.lastIndexOf(' ') + 1);
                }
            }
        }
        return null;
    }

    /** A form POST to the stand-in server's API, as the test's set-up or another phone makes it; returns the answer. */
    public JSONObject post(String api, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/Admin/Apis/" + api).openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST; form goes out as given, so it
        // must already be URL-encoded.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body; an answer that is not a JSON
            // object ends in IOException.
            return new JSONObject(in.useDelimiter("\\A").next());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * From a first start, as README's start: the guide, then registration of number by phone (nickname
     * Ann, password secret1) with the code from the server's log; ends on the sign-in screen.
     */
    public void registerByPhone(String number) {
        launch(Gaiaa_Welcome_Activity.class);
        await(Gaiaa_Guide_Activity.class);
        ((ViewPager) view(R.id.viewpager)).setCurrentItem(2);
        click(R.id.btn_start);
        await(Gaiaa_Login_Activity.class);
        click(R.id.btn_register);
        await(Gaiaa_Register0_Activity.class);
        type(R.id.edt_account, number);
        click(R.id.btn_next);
        await(Gaiaa_Register1_Activity.class);
        // The code is taken from the log only after the second registration screen is up.
        type(R.id.edt_verCode, lastCode());
        type(R.id.edt_nickName, "Ann");
        type(R.id.edt_psw, "secret1");
        click(R.id.btn_finishRegister);
        await(Gaiaa_sPlantLogin_Activity.class);
    }

    private void await(Class<? extends Activity> screen) {
        // Fails with the screen's simple name when it is not on top within 8 seconds.
        assertTrue(screen.getSimpleName(), waitUntil(() -> screen.isInstance(current()), 8000));
    }

    /** Shows the camera of the scan screen on top a frame holding text as a QR code. */
    public void showQrCode(String text) throws Exception {
        SurfaceView surface = (SurfaceView) ((ViewGroup) current().findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // The fake holder never creates a surface by itself, so each callback's surfaceCreated
            // is called here, which starts the scan screen's preview.
            callback.surfaceCreated(holder);
        }
        // Needs the scan screen on top, since its private camera field is read by reflection.
        Camera camera = ReflectionHelpers.getField(current(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame is width x height luminance bytes followed by half as many chroma bytes: a
        // 320 x 240 preview needs 115,200 bytes, and the code is drawn into the first 76,800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            // Dark modules become luminance 0 and light ones 255; the chroma bytes stay 0 and the
            // decoder does not read them.
            frame[i] = (byte) (qr.get(i % size.width, i / size.width) ? 0 : 255);
        }
        // The frame goes to onPreviewFrame, which decodes on another thread, so callers wait for
        // the screen to close afterwards.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The phone is on the Wi-Fi network ssid. */
    public void joinWifi(String ssid) {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** The texts a person sees on the screen (visible TextViews, buttons included). */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible or gone view hides its whole subtree, since the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts are joined depth first with " | ", and empty ones are skipped.
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void report(String line) {
        // A null stream silences all reports.
        if (out != null) {
            out.println("[app] " + line);
        }
    }

    public void close() {
        // Same order as follow: the resumed top is paused and stopped first, while the others are
        // already stopped and are only destroyed.
        for (int i = screens.size() - 1; i >= 0; i--) {
            (i == screens.size() - 1 ? screens.get(i).pause().stop() : screens.get(i)).destroy();
        }
        screens.clear();
        udpService.destroy();
        server.stop();
    }
}
