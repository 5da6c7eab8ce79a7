/*
 * Robolectric tests drive the whole app through AppDriver, whose report lines collect in `out`,
 * and check the main screen's four tabs and the update flow. Each test signs in with
 * DeviceListJobsTest.signIn and then polls with until(), because server replies and screen changes
 * arrive asynchronously. The helpers read state from outside the app: the visible fragments, the
 * intents the driver reported, and the text of the last dialog, whose buttons are tapped by label.
 * Global.language is static, so setUp saves it and tearDown restores it, keeping one test's
 * language from leaking into the next.
 */
package com.galdedex.splant.UILevel.gaiaa;

import static com.galdedex.splant.UILevel.gaiaa.fragments.DeviceListJobsTest.signIn;
import static com.galdedex.splant.UILevel.gaiaa.fragments.DeviceListJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdedex.splant.AppDriver;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.event.LanguageChange;
import com.galdedex.splant.R;
import com.galdedex.splant.UILevel.System_AboutSoft_Activity;
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Community_Fragment;
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Devices_Fragment;
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Ency_Fragment;
import com.galdedex.splant.UILevel.gaiaa.fragments.Gaiaa_Me_Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's jobs (issue 6): its four tabs and the app update, from the app's own login
 * against the stand-in server, and the branches and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * Report lines only accumulate during a test, so opened() matches a line printed at any
     * earlier point, not just the latest one.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private AppDriver app;
    private int language;

    @Before
    public void setUp() throws Exception {
        // Tests change this static field (for example, setting it to 1), so the value from before
        // the test is kept for tearDown.
        language = Global.language;
        // Autoflush is on, so each report line reaches `out` as soon as it is printed and opened()
        // can find it right away.
        app = new AppDriver(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        Global.language = language;
        app.close();
    }

    /**
     * Returns true only for an instance that is attached and visible, so a tab fragment that is
     * still in the manager but hidden counts as not shown. The current activity must be a
     * FragmentActivity, or the cast throws.
     */
    private boolean shows(Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the app opened the intent (the driver reports the ones no screen of the app takes). */
    private boolean opened(String actionAndData) {
        // The line separator anchors the match to the end of a line, so opened("... /Shop") does
        // not match a line ending in "/Shop/en/".
        return out.toString().contains("opens " + actionAndData + System.lineSeparator());
    }

    private String dialog() {
        Dialog d = app.lastDialog();
        // Gives "" when no dialog exists or the last one was dismissed, so assertEquals("",
        // dialog()) means that nothing is showing.
        return d != null && d.isShowing() ? AppDriver.texts(d.getWindow().getDecorView()) : "";
    }

    private void tap(String text) {
        // Searches only the last dialog's view tree, and throws if no dialog was ever shown.
        tap(app.lastDialog().getWindow().getDecorView(), text);
    }

    /**
     * A depth-first search that clicks the first TextView, Button included, whose text equals the
     * label exactly, then stops. It returns whether anything was clicked.
     */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            return true;
        }
        // The instanceof check is in the loop condition, so a view that is not a group just ends
        // the search on this branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void grantStorage() {
        // Without these grants the update dialog never appears, which the no-permission test
        // relies on.
        shadowOf(app.app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    // ------------------------------------------------------------ the jobs

    @Test
    public void mainScreenShowsItsFourTabsAndRecreatesOnLanguageChange() throws Exception {
        signIn(app);
        Activity main = app.current();
        // A successful sign-in has started the UDP service and asked for write access to storage,
        // and the devices tab is the first tab shown.
        assertNotNull(Global.udpService);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.WRITE_EXTERNAL_STORAGE"));
        assertTrue(shows(Gaiaa_Devices_Fragment.class));

        app.click(R.id.rdoBtn_plants);
        assertTrue(shows(Gaiaa_Ency_Fragment.class));
        assertFalse(shows(Gaiaa_Devices_Fragment.class));
        app.click(R.id.rdoBtn_community);
        // Gives the community tab time to report the intent it fires.
        app.pump(100);
        assertTrue(shows(Gaiaa_Community_Fragment.class));
        // In the default language, the shop URL carries "/en/".
        assertTrue(opened("android.intent.action.VIEW " + app.server.getBaseUrl() + "/Shop/en/"));
        app.click(R.id.rdoBtn_me);
        assertTrue(shows(Gaiaa_Me_Fragment.class));

        EventBus.getDefault().post(new LanguageChange());
        // The LanguageChange event makes the main activity recreate itself. The wait ends once the
        // current activity is a different instance, and the Me tab is still selected after the
        // change.
        until(app, () -> app.current() != main);
        assertTrue(shows(Gaiaa_Me_Fragment.class));
        assertFalse(shows(Gaiaa_Devices_Fragment.class));
        app.click(R.id.rdoBtn_devices);
        assertTrue(shows(Gaiaa_Devices_Fragment.class));
        assertFalse(shows(Gaiaa_Me_Fragment.class));

        // a change while the devices tab is open: the next tab opens anew
        app.click(R.id.rdoBtn_plants);
        app.click(R.id.rdoBtn_devices);
        Activity recreated = app.current();
        EventBus.getDefault().post(new LanguageChange());
        // A second recreation, this time with the devices tab selected. Afterwards the plants tab
        // must show and the devices fragment must be gone.
        until(app, () -> app.current() != recreated);
        app.click(R.id.rdoBtn_plants);
        assertTrue(shows(Gaiaa_Ency_Fragment.class));
        assertFalse(shows(Gaiaa_Devices_Fragment.class));
    }

    @Test
    public void anOlderAppDownloadsTheServersVersionAndAsksToInstallIt() throws Exception {
        grantStorage();
        // The server offers version 1.1 with code 2; this test expects it to count as newer, so
        // signing in raises the dialog.
        app.server.setOfferedVersion("1.1", 2);
        signIn(app);
        until(app, () -> dialog().contains("New version 1.1 is available"));
        tap("OK");
        // After OK, the APK is downloaded and then opened through the file provider's content URI,
        // which is the install request.
        until(app, () -> opened("android.intent.action.VIEW content://com.galdedex.splant.fileprovider/external_root/swll-gaiaa.apk"));
        PopupWindow progress = shadowOf(app.app).getLatestPopupWindow();
        // The progress popup reached 100 and was dismissed, and the downloaded file is not empty.
        assertEquals(100, ((ProgressBar) progress.getContentView().findViewById(R.id.pro_downLoadFile)).getProgress());
        assertFalse(progress.isShowing());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "swll-gaiaa.apk").length() > 0);

        // the About screen's check reads the version file from the server
        app.launch(System_AboutSoft_Activity.class);
        app.click(R.id.checkNewVersion_tv);
        // The About screen's dialog shows the version with its notes, as read from the server's
        // version file.
        until(app, () -> dialog().contains("1.1 | sPlant 1.1: improvements and fixes"));
    }

    // ------------------------------------------------------------ branches and error paths

    @Test
    public void chineseOpensTheShopWithoutEnAndNoUserOpensTheLogin() throws Exception {
        signIn(app);
        // With this language value, the shop opens at "/Shop" without "/en/". The separator in
        // opened() makes this an exact match.
        Global.language = 1;
        app.click(R.id.rdoBtn_community);
        app.pump(100);
        assertTrue(opened("android.intent.action.VIEW " + app.server.getBaseUrl() + "/Shop"));

        // With no user, opening the main activity sends the app to the login screen.
        Global.user = null;
        app.launch(Gaiaa_Main_Activity.class);
        until(app, () -> app.current() instanceof Gaiaa_Login_Activity);
    }

    @Test
    public void noUpdateDialogWithoutStoragePermissionAndTheNewestVersionIsSaid() throws Exception {
        app.server.setOfferedVersion("1.1", 2);
        signIn(app);
        // Waits until the server has answered with version 1.1, then pumps 500 ms so that a dialog
        // would have had time to appear. None does, because storage was never granted.
        until(app, () -> app.server.log.toString().contains("\"newVersion\":\"1.1\""));
        app.pump(500);
        assertEquals("", dialog());

        // Version 1.0 with code 1 makes the About check report the newest-version toast instead of
        // a dialog.
        app.server.setOfferedVersion("1.0", 1);
        app.launch(System_AboutSoft_Activity.class);
        app.click(R.id.checkNewVersion_tv);
        until(app, () -> "best new version!".equals(app.lastToast()));
        assertEquals("", dialog());
    }

    @Test
    public void aFailedDownloadOrVersionFileSaysSo() throws Exception {
        grantStorage();
        app.server.setOfferedVersion("1.1", 2);
        signIn(app);
        until(app, () -> dialog().contains("New version 1.1"));
        // The server is stopped after the dialog appears but before OK, so the download itself
        // fails. The long 60 s waits allow for slow connection failures.
        app.server.stop();
        tap("OK");
        assertTrue(app.waitUntil(() -> "downLoadFailure".equals(app.lastToast()), 60000));

        app.launch(System_AboutSoft_Activity.class);
        app.click(R.id.checkNewVersion_tv);
        // With the server still down, the About screen's version-file request fails as well and
        // says so in its own toast.
        assertTrue(app.waitUntil(() -> "Could not reach the update server".equals(app.lastToast()), 60000));
    }
}
