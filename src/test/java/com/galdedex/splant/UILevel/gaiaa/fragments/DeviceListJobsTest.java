/*
 * Drives the whole app through AppDriver. Accounts and bindings are made by posting to the
 * driver's HTTP server, then the user signs in through the login screen, and the tests act on the
 * device list as a user would: with clicks, long presses, pull-to-refresh and scanned QR codes.
 * The assertions check screen text, server state read back through DevicesList and
 * checkDeviceIsActivate, and Global.deviceList, which the app keeps alongside the screen. Each
 * test gets a fresh AppDriver in setUp, and tearDown closes it.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdedex.splant.AppDriver;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.event.LanguageChange;
import com.galdedex.splant.R;
import com.galdedex.splant.UILevel.System_Capture_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Device_GaiaaMini_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Device_Gaiaa_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Main_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_WifiConnect_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_sPlantLogin_Activity;
import com.github.jdsjlzx.recyclerview.LRecyclerView;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The device list's jobs (issue 6): the list, adding a device by its QR code, its Wi-Fi set-up,
 * each from the app's own login against the stand-in server, and the error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {
    /**
     * The tests expect the MINI ids to show as Mini A and Mini B and to open
     * Gaiaa_Device_GaiaaMini_Activity, and the GROW ids to show as Grow A and Grow B and to open
     * Gaiaa_Device_Gaiaa_Activity.
     */
    static final String MINI_A = "6701A2B3C4D5E6F70000ACCF23A1B201";
    static final String MINI_B = "6701A2B3C4D5E6F70000ACCF23A1B202";
    static final String GROW_A = "6701A2B3C4D5E6F70000ACCF23A1B301";
    static final String GROW_B = "6701A2B3C4D5E6F70000ACCF23A1B302";

    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver(null);
    }

    @After
    public void tearDown() {
        app.close();
    }

    // ------------------------------------------------------------ helpers (also used by MainScreenJobsTest)

    /** Registers 13800000001 (user 1, password secret1) on the server, binds the devices, and signs in through the login screen. */
    public static void signIn(AppDriver app, String... devices) throws Exception {
        // Asks for a code first, because registration must quote the code the server last issued,
        // which lastCode reads back.
        app.post("sendVerifyCode", "number=13800000001&type=1");
        app.post("userRegister", "number=13800000001&password=secret1&userName=Ann&code=" + app.lastCode());
        for (String device : devices) {
            // Every binding goes to user 1, the id this freshly registered account is expected to
            // get.
            app.post("addDevice", "userId=1&devicesId=" + device);
            Thread.sleep(2); // the list is ordered by binding time
        }
        app.launch(Gaiaa_sPlantLogin_Activity.class,
                new Intent(app.app, Gaiaa_sPlantLogin_Activity.class).putExtra("account", "13800000001"));
        app.type(R.id.edt_psw, "secret1");
        app.click(R.id.btn_enter);
        // Waits for the main screen, then pumps for 300 ms so the list fragments finish loading
        // before the caller inspects them.
        until(app, () -> app.current() instanceof Gaiaa_Main_Activity);
        app.pump(300);
    }

    public static void until(AppDriver app, Callable<Boolean> condition) {
        // Fails the test, rather than returning, when the condition stays false for 15 seconds.
        assertTrue(app.waitUntil(condition, 15000));
    }

    String screen() {
        return AppDriver.texts(app.current().getWindow().getDecorView());
    }

    /** The visible text view showing text, or null. */
    static TextView find(View view, String text) {
        // Hidden branches are skipped whole, so text under a GONE or INVISIBLE parent is never
        // matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares against any CharSequence, so styled text matches as well as a
        // plain String does.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device cell's button in the grid. */
    View cell(String title) {
        // The title's parent is the device cell, whose imgBtn_device gets clicked or long-pressed;
        // a title that is not on screen ends in a NullPointerException.
        return ((View) find(app.current().getWindow().getDecorView(), title).getParent()).findViewById(R.id.imgBtn_device);
    }

    /** Whether a fragment of the type is visible on the current screen (the grid, the pager...). */
    boolean shows(Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            // isVisible needs the fragment to be added, not hidden and with its view shown, so a
            // replaced pager or grid no longer counts.
            if (type.isInstance(f) && f.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the visible add button (the pager's on its last page), then shows the camera a frame holding text as a QR code. */
    void scan(String text) throws Exception {
        ViewPager pager = app.view(R.id.vp_devices);
        if (pager != null && pager.isShown()) {
            // In pager mode the add button sits on the last page, so the pager is moved there
            // first.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            app.pump(300);
        }
        View add = null;
        for (View v : app.current().getWindow().getDecorView().getTouchables()) {
            // Keeps the last shown touchable with the add button's id, which skips copies on
            // off-screen pages; if none is shown, the click below throws.
            add = v.getId() == R.id.imgBtn_addDevice && v.isShown() ? v : add;
        }
        add.performClick();
        until(app, () -> app.current() instanceof System_Capture_Activity);
        app.showQrCode(text);
        // Returns once the capture screen closes, whatever screen follows it.
        until(app, () -> !(app.current() instanceof System_Capture_Activity));
    }

    /** Long-presses the device's cell and answers the dialog with OK. */
    void delete(String title) {
        cell(title).performLongClick();
        Dialog dialog = app.lastDialog();
        // The confirmation must name the device in quotes before OK is pressed.
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("\"" + title + "\""));
        find(dialog.getWindow().getDecorView(), "OK").performClick();
    }

    boolean bound(String device) throws Exception {
        // Asks the server rather than the app, so the result shows what is actually bound to user
        // 1.
        return app.post("DevicesList", "userId=1").toString().contains(device);
    }

    // ------------------------------------------------------------ the jobs

    @Test
    public void deviceListShowsPagerOrGridAndOpensAndDeletesDevices() throws Exception {
        signIn(app, MINI_A, GROW_A);
        // With two devices the list opens as the pager, whose adapter holds one page per device
        // plus the add page, 3 in all.
        assertTrue(shows(Gaiaa_Devices_Slide_Fragment.class));
        ViewPager pager = app.view(R.id.vp_devices);
        assertEquals(3, pager.getAdapter().getCount());

        app.click(R.id.imgBtn_changeDisplayMode);
        app.pump(300);
        assertTrue(shows(Gaiaa_Devices_Table_Fragment.class));
        assertFalse(shows(Gaiaa_Devices_Slide_Fragment.class));
        // The chosen mode is stored as displayMode 1 in the Config preferences.
        assertEquals(1, app.app.getSharedPreferences("Config", Context.MODE_PRIVATE).getInt("displayMode", 0));

        // Bound on the server behind the app's back, so only the refresh below can bring it onto
        // the screen.
        app.post("addDevice", "userId=1&devicesId=" + MINI_B);
        ((LRecyclerView) app.view(R.id.lrv_deviceList)).refresh();
        // The newest binding comes first, and the add cell comes last.
        until(app, () -> screen().contains("Mini B | Grow A | Mini A | Add device"));

        cell("Grow A").performClick();
        until(app, () -> app.current() instanceof Gaiaa_Device_Gaiaa_Activity);
        assertEquals(GROW_A, app.current().getIntent().getStringExtra("deviceId"));
        app.current().finish();
        until(app, () -> app.current() instanceof Gaiaa_Main_Activity);
        cell("Mini B").performClick();
        until(app, () -> app.current() instanceof Gaiaa_Device_GaiaaMini_Activity);
        app.current().finish();
        until(app, () -> app.current() instanceof Gaiaa_Main_Activity);

        for (String title : new String[]{"Mini A", "Grow A", "Mini B"}) {
            delete(title);
            until(app, () -> !screen().contains(title));
        }
        // Each OK also removes the binding on the server.
        assertFalse(bound(MINI_A) || bound(GROW_A) || bound(MINI_B));
        // With no devices left, the empty add panel shows and the mode switch hides.
        assertEquals(View.VISIBLE, app.view(R.id.ll_addDevice).getVisibility());
        assertEquals(View.GONE, app.view(R.id.imgBtn_changeDisplayMode).getVisibility());
    }

    @Test
    public void addingTheFirstDeviceByItsQrCodeOpensWifiSetUp() throws Exception {
        signIn(app);
        assertTrue(app.view(R.id.ll_addDevice).isShown());
        scan(MINI_A);
        until(app, () -> app.current() instanceof Gaiaa_WifiConnect_Activity);
        assertTrue(bound(MINI_A));
        app.click(R.id.btn_goBack);
        until(app, () -> app.current() instanceof Gaiaa_Main_Activity);
        // Leaving Wi-Fi set-up must unregister its connectivity receiver.
        assertFalse(shadowOf(app.app).hasReceiverForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
        // The scanned device is put at the head of Global.deviceList.
        assertEquals(MINI_A, Global.deviceList.get(0).getDevicesid());
        assertTrue(shows(Gaiaa_Devices_Slide_Fragment.class));
        assertEquals(View.VISIBLE, app.view(R.id.imgBtn_changeDisplayMode).getVisibility());
    }

    @Test
    public void wifiSetUpSendsTheCredentialsAndActivatesTheDevice() throws Exception {
        // The phone's current network, which the set-up screen fills in as the SSID.
        app.joinWifi("HomeNet");
        signIn(app, MINI_A);
        scan(MINI_B);
        until(app, () -> app.current() instanceof Gaiaa_WifiConnect_Activity);
        assertEquals("HomeNet", ((TextView) app.view(R.id.edt_ssid)).getText().toString());
        // The device is bound but not yet activated before the credentials are sent.
        assertEquals(0, app.post("checkDeviceIsActivate", "devicesId=" + MINI_B).getInt("isActivate"));

        app.type(R.id.edt_psw, "wifi-pw");
        app.click(R.id.btn_enter);
        // The screen shows the MAC that the server reports when it activates the device.
        until(app, () -> "AC:CF:23:A1:B2:02".equals(((TextView) app.view(R.id.tv_deviceMac)).getText().toString()));
        until(app, () -> "Wi-Fi setup finished".equals(app.lastToast()));
        assertTrue(app.server.log.contains("smartlink for Wi-Fi \"HomeNet\": device " + MINI_B + " activated, MAC ACCF23A1B202"));
        assertEquals(1, app.post("checkDeviceIsActivate", "devicesId=" + MINI_B).getInt("isActivate"));
    }

    // ------------------------------------------------------------ branches and error paths

    @Test
    public void addingInTheGridOpensTheDevicePageThatOpensWifiSetUp() throws Exception {
        signIn(app, MINI_A, MINI_B, GROW_A);
        // Three devices open in the grid instead of the pager.
        assertTrue(shows(Gaiaa_Devices_Table_Fragment.class));
        scan(GROW_B);
        until(app, () -> app.current() instanceof Gaiaa_Device_Gaiaa_Activity);
        // From the grid, the new device's page opens first, and this extra tells it to go on to
        // Wi-Fi set-up.
        assertTrue(app.current().getIntent().getBooleanExtra("isOpenWifiConn", false));
        until(app, () -> app.current() instanceof Gaiaa_WifiConnect_Activity);
        assertEquals(GROW_B, Global.deviceList.get(0).getDevicesid());
    }

    @Test
    public void unknownOrAlreadyAddedQrCodesAddNothing() throws Exception {
        signIn(app, MINI_A);
        scan("HELLO-NOT-A-DEVICE");
        until(app, () -> "Could not add the device".equals(app.lastToast()));
        scan(MINI_A);
        until(app, () -> "This device is already in your list".equals(app.lastToast()));
        // Neither scan changes the list, which keeps the size it had after signing in with one
        // device: 2.
        assertEquals(2, Global.deviceList.size());
        assertTrue(app.current() instanceof Gaiaa_Main_Activity);
    }

    @Test
    public void refusedDeleteAndFailedRefreshKeepTheList() throws Exception {
        signIn(app, MINI_A, MINI_B, GROW_A);
        // Unbinding on the server first makes the app's own delete below be refused.
        app.post("deleteBindDevice", "userId=1&devicesId=" + MINI_A);
        delete("Mini A");
        until(app, () -> "Could not delete the device".equals(app.lastToast()));
        assertTrue(screen().contains("Mini A"));

        app.server.stop();
        ((LRecyclerView) app.view(R.id.lrv_deviceList)).refresh();
        // The long wait leaves room for the request to the stopped server to fail before the toast
        // appears.
        assertTrue(app.waitUntil(() -> "Could not load your devices".equals(app.lastToast()), 60000));
        // The three devices plus one more entry, as after sign-in; the failed refresh keeps all
        // four.
        assertEquals(4, Global.deviceList.size());
    }

    @Test
    public void answersThatComeAfterTheUserLeftKeepTheAddedDeviceAndShowNothing() throws Exception {
        signIn(app, MINI_A, MINI_B, GROW_A);
        app.post("deleteBindDevice", "userId=1&devicesId=" + MINI_A);
        int toasts;
        // Holding the server's monitor stalls its answers, so the delete and the add are both
        // still pending when the user leaves.
        synchronized (app.server) { // the server answers once the main screen is gone
            delete("Mini A");
            scan(GROW_B);
            // Counted before leaving, so any toast from the late answers would raise the count.
            toasts = ShadowToast.shownToastCount();
            app.current().onBackPressed();
            until(app, () -> !(app.current() instanceof Gaiaa_Main_Activity));
        }
        // The late answer to the add still puts GROW_B at the head of the list.
        until(app, () -> GROW_B.equals(Global.deviceList.get(0).getDevicesid()));
        assertTrue(bound(GROW_B));
        // Four devices, since Mini A stays after its refused delete, plus the one extra entry.
        assertEquals(5, Global.deviceList.size());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void theRecreatedScreensPagerHoldsItsDevicePages() throws Exception {
        signIn(app, MINI_A);
        Activity main = app.current();
        // Posting LanguageChange makes the main screen recreate itself, so a new activity replaces
        // main.
        EventBus.getDefault().post(new LanguageChange());
        until(app, () -> app.current() != main);
        app.pump(300);
        ViewGroup content = app.view(R.id.ll_content); // the device list built anew lies on top
        // The pager in the last child, the list built anew, must have created both its pages: the
        // device and the add page.
        ViewPager top = content.getChildAt(content.getChildCount() - 1).findViewById(R.id.vp_devices);
        assertEquals(2, top.getChildCount());
    }

    @Test
    public void wifiSetUpTimesOutWithNoDeviceAndSkipAsksFirst() throws Exception {
        signIn(app);
        // Opened directly with no device scanned, so nothing can answer the set-up.
        app.launch(Gaiaa_WifiConnect_Activity.class);
        app.type(R.id.edt_psw, "wifi-pw");
        app.click(R.id.btn_enter);
        assertTrue(app.waitUntil(() -> "Wi-Fi setup timed out".equals(app.lastToast()), 20000));
        // No MAC is shown after a timeout.
        assertEquals("", ((TextView) app.view(R.id.tv_deviceMac)).getText().toString());

        app.click(R.id.btn_skip);
        // Cancel keeps the user on the set-up screen; only OK leaves for the main screen.
        find(app.lastDialog().getWindow().getDecorView(), "Cancel").performClick();
        app.pump(200);
        assertTrue(app.current() instanceof Gaiaa_WifiConnect_Activity);
        app.click(R.id.btn_skip);
        find(app.lastDialog().getWindow().getDecorView(), "OK").performClick();
        until(app, () -> app.current() instanceof Gaiaa_Main_Activity);
    }
}
