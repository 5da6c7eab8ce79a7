/*
 * Checks the device page end to end. Each test makes accounts, bindings and plants by posting to
 * the driver's server, activates the device with a SMARTLINK datagram sent to UDP port 5012, signs
 * in through the login screen, and opens the page as the list would. What the app sends to the
 * device is checked by counting server log lines such as "command 0x24" with log(); what it shows
 * is read from views, toasts and drawable resource ids. The error tests either stop the server and
 * take its UDP port with a silent socket or change the UDP host property, which tearDown sets back
 * to loopback.
 */
package com.galdedex.splant.UILevel.gaiaa.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdedex.splant.AppDriver;
import com.galdedex.splant.Global;
import com.galdedex.splant.R;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Device_GaiaaMini_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Device_Gaiaa_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Flz_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Main_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_PlantList_Search_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Plant_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_sPlantLogin_Activity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The device page's jobs (issue 7), each from the app's own login with a device bound and activated
 * on the stand-in server, against its UDP device.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePageJobsTest {
    /**
     * GROW opens in Gaiaa_Device_Gaiaa_Activity and any other id in
     * Gaiaa_Device_GaiaaMini_Activity; see open.
     */
    static final String MINI = "6701A2B3C4D5E6F70000ACCF23A1B201";
    static final String GROW = "6701A2B3C4D5E6F70000ACCF23A1B301";

    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver(null);
    }

    @After
    public void tearDown() {
        app.close();
        // Restored because sendFails_networkErrorAndNothingChanges points the UDP host at an
        // unusable address.
        System.setProperty("splant.udp.host", "127.0.0.1");
    }

    // ------------------------------------------------------------ set-up through the server and the app

    JSONObject post(String api, Object... kv) throws Exception {
        // Joins alternating key and value arguments into a form body and URL-encodes only the
        // values, so post("addDevice", "devicesId", MINI, "userId", 1) sends devicesId=…&userId=1;
        // an odd number of arguments throws ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
        }
        return app.post(api, body.toString());
    }

    /** Registers an account by phone (password secret1) and binds it to the device; returns its user id. */
    int account(String phone, String device) throws Exception {
        post("sendVerifyCode", "number", phone, "type", 1);
        // The user name is U plus the phone's digits from index 9 on, so 13800000001 gives U01,
        // the nickname job5 expects.
        post("userRegister", "number", phone, "password", "secret1", "userName", "U" + phone.substring(9), "code", app.lastCode());
        // Logs in over HTTP only to learn the new user's id for the binding.
        int id = post("UsersLogin", "account", phone, "password", "secret1").getJSONObject("message").getInt("userid");
        post("addDevice", "devicesId", device, "userId", id);
        return id;
    }

    /** The Wi-Fi set-up's datagram: activates the device bound last. */
    void activate() throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] b = "SMARTLINK\nhome\nwifi-pw".getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 5012));
            s.setSoTimeout(3000);
            // The answer's content is ignored; waiting for it makes activation finish before the
            // test goes on, and a missing answer throws SocketTimeoutException after three
            // seconds.
            s.receive(new DatagramPacket(new byte[64], 64));
        }
    }

    /** Signs in through the login screen; the main screen binds the UDP service and its list polls the device. */
    void login(String phone) {
        app.launch(Gaiaa_sPlantLogin_Activity.class,
                new Intent(app.app, Gaiaa_sPlantLogin_Activity.class).putExtra("account", phone));
        app.type(R.id.edt_psw, "secret1");
        app.click(R.id.btn_enter);
        // Ready only when the main screen is up, the UDP service is in Global, and the device has
        // been polled at least once.
        assertTrue(app.waitUntil(() -> app.current() instanceof Gaiaa_Main_Activity && Global.udpService != null
                && log("command 0x24") > 0, 15000));
        app.pump(300);
    }

    /** Opens the device page as the list's tap does; waits for the detail and the status poll. */
    void open(String device) {
        // Counted before launching, so the wait below needs a poll made by this page and not an
        // earlier one.
        int polls = log("command 0x24");
        Class<? extends Activity> host = device.equals(GROW) ? Gaiaa_Device_Gaiaa_Activity.class : Gaiaa_Device_GaiaaMini_Activity.class;
        app.launch(host, new Intent(app.app, host).putExtra("deviceId", device));
        // A filled-in tv_activationDays shows that the server's device detail has arrived.
        assertTrue(app.waitUntil(() -> text(R.id.tv_activationDays).length() > 0 && log("command 0x24") > polls, 10000));
        app.pump(500);
    }

    /** Opens the page of a device bound to a new account and activated. */
    void ready(String device) throws Exception {
        account("13800000001", device);
        activate();
        login("13800000001");
        open(device);
    }

    int log(String part) {
        int n = 0;
        // The list is locked while it is walked, so lines the server appends meanwhile do not
        // break the loop.
        synchronized (app.server.log) {
            for (String line : app.server.log) {
                n += line.contains(part) ? 1 : 0;
            }
        }
        return n;
    }

    String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    int image(int id) {
        // The resource id the drawable was created from, so images compare as R.mipmap constants.
        return shadowOf(((ImageView) app.view(id)).getDrawable()).getCreatedFromResId();
    }

    String str(int id) {
        return app.app.getString(id);
    }

    /** Taps the button with this text on the open dialog. */
    void tapDialog(String label) {
        // Pumps briefly so the work started by the click runs before the caller checks.
        find(app.lastDialog().getWindow().getDecorView(), label).performClick();
        app.pump(100);
    }

    static View find(View view, String label) {
        // Unlike DeviceListJobsTest.find, this one searches hidden views too.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }


    boolean toast(int id) {
        // Compares only the most recent toast against the string resource.
        return str(id).equals(app.lastToast());
    }

    // ------------------------------------------------------------ the jobs

    @Test
    public void job1_openingThePageShowsDetailPlantAndStatus() throws Exception {
        int user = account("13800000001", GROW);
        activate();
        // Bound before login, so both the list's pager and the page have a plant to show.
        post("deviceAddPlantByPlant", "devicesId", GROW, "userId", user, "holdId", 1, "plantId", 16, "cycle", 1);
        login("13800000001");
        String pager = AppDriver.texts(app.current().getWindow().getDecorView());
        // The list's pager already shows the light window 6:00—20:00 before the page is opened.
        assertTrue(pager, pager.contains("Grow A") && pager.contains("6:00—20:00"));
        open(GROW);
        assertEquals("Grow A", text(R.id.tv_deviceName));
        // 365 followed by the day suffix string.
        assertEquals("365" + str(R.string.gaiaa_device_gaiaamini_txt26), text(R.id.tv_activationDays));
        assertTrue(app.view(R.id.imgBtn_spray).isEnabled());
        assertEquals(R.mipmap.gaiaa_device_ic_gaiaamini_online, image(R.id.img_ic_gaiaamini));
        assertEquals(R.mipmap.gaiaa_device_btn_water_off, image(R.id.imgBtn_water));
        assertEquals(R.mipmap.gaiaa_device_ic_waterlevel_normal, image(R.id.imgBtn_waterLevel));
        assertEquals(R.mipmap.gaiaa_device_btn_semiautomode, image(R.id.imgBtn_changeMode));
        assertEquals(60, ((SeekBar) app.view(R.id.skBar_lightValue)).getProgress());
        assertEquals(str(R.string.gaiaa_device_gaiaamini_txt6) + "6:00—20:00", text(R.id.tv_lightTimeTxt));
        assertTrue(((ToggleButton) app.view(R.id.togBtn_lightMode)).isChecked());
        // the badge: the server's count (nutrient low) and the device's soil, drier than the plant needs
        assertTrue(app.waitUntil(() -> app.view(R.id.tv_abnCount).getVisibility() == View.VISIBLE, 5000));
        assertEquals("2", text(R.id.tv_abnCount));
        int polls = log("command 0x24");
        int details = log("plantInfoList");
        app.pull(R.id.refresh);
        // A pull must poll the device again, reload plant info again, and end the spinner.
        assertTrue(app.waitUntil(() -> log("command 0x24") > polls && log("plantInfoList") > details
                && !((SwipeRefreshLayout) app.view(R.id.refresh)).isRefreshing(), 10000));
        app.pump(500);
        // Still 2 after the refresh, so reloading does not add to the count a second time.
        assertEquals("2", text(R.id.tv_abnCount));
        assertEquals(60, ((SeekBar) app.view(R.id.skBar_lightValue)).getProgress());
    }

    @Test
    public void job2_controlsChangeTheDevice() throws Exception {
        ready(MINI);
        app.click(R.id.imgBtn_changeMode);
        // The mode change asks for confirmation first.
        tapDialog(str(R.string.system_ok));
        assertTrue(app.waitUntil(() -> image(R.id.imgBtn_changeMode) == R.mipmap.gaiaa_device_btn_automode, 5000));
        app.click(R.id.imgBtn_flz);
        tapDialog(str(R.string.gaiaa_flz_txt3));
        assertTrue(app.waitUntil(() -> toast(R.string.gaiaa_flz_txt13), 5000));
        app.drag(R.id.skBar_lightValue, 30);
        // Dragging to 30 sends command 0x01 to the device.
        assertTrue(app.waitUntil(() -> log("command 0x01") > 0, 5000));
        app.drag(R.id.skBar_lightTime, 3);
        // Moving the start to 3 keeps the 14-hour span of 6:00—20:00, which gives 3:00—17:00.
        assertTrue(app.waitUntil(() -> text(R.id.tv_lightTimeTxt).endsWith("3:00—17:00"), 5000));
        app.click(R.id.togBtn_lightTimeSwitch);
        // The 24-hour switch replaces the window with 0:00—24:00.
        assertTrue(app.waitUntil(() -> text(R.id.tv_lightTimeTxt).endsWith("0:00—24:00"), 5000));
        assertEquals(View.VISIBLE, app.view(R.id.img_light24).getVisibility());
        app.click(R.id.togBtn_lightMode);
        assertTrue(app.waitUntil(() -> log("command 0x29") > 0, 5000));
        app.pump(300);
        assertFalse(((ToggleButton) app.view(R.id.togBtn_lightMode)).isChecked());
        app.click(R.id.imgBtn_water);
        assertTrue(app.waitUntil(() -> image(R.id.imgBtn_water) == R.mipmap.gaiaa_device_btn_water_on, 5000));
        // the next status poll, on a page opened anew, shows what the device now holds
        app.click(R.id.btn_goBack);
        app.pump(300);
        // Reopening the page takes every control from a fresh status poll, so these checks read
        // what the device kept, not what the old page set locally.
        open(MINI);
        assertEquals(R.mipmap.gaiaa_device_btn_water_on, image(R.id.imgBtn_water));
        assertEquals(R.mipmap.gaiaa_device_btn_automode, image(R.id.imgBtn_changeMode));
        assertEquals(30, ((SeekBar) app.view(R.id.skBar_lightValue)).getProgress());
        assertEquals(View.VISIBLE, app.view(R.id.img_light24).getVisibility());
        assertTrue(((ToggleButton) app.view(R.id.togBtn_lightTimeSwitch)).isChecked());
        assertFalse(((ToggleButton) app.view(R.id.togBtn_lightMode)).isChecked());
    }

    @Test
    public void job3_renameByTheMainControllerOnly() throws Exception {
        ready(MINI);
        app.click(R.id.imgBtn_edit);
        // The first name is refused with the txt23 toast, and the edit field stays open for
        // another try.
        app.type(R.id.edt_deviceName, "Balcony");
        app.click(R.id.imgBtn_edit);
        assertTrue(toast(R.string.gaiaa_device_gaiaamini_txt23));
        app.type(R.id.edt_deviceName, "Desk");
        app.click(R.id.imgBtn_edit);
        // tv_deviceName shows again only once the rename is saved.
        assertTrue(app.waitUntil(() -> app.view(R.id.tv_deviceName).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Desk", text(R.id.tv_deviceName));
        assertEquals("Desk", Global.deviceList.get(0).getDevicetitle());
        // After a rename, the page flags the device list for update.
        assertTrue(Global.isUpdateDeviceList);
        assertEquals("Desk", post("DevicesDetail", "devicesId", MINI).getJSONObject("device").getString("devicetitle"));
    }

    @Test
    public void job4_qrCodePopupHoldsTheDeviceCode() throws Exception {
        ready(MINI);
        app.click(R.id.imgBtn_qr);
        PopupWindow popup = shadowOf(app.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's image is decoded with ZXing to prove it encodes the device id, not merely
        // that some bitmap is shown.
        ImageView img = popup.getContentView().findViewById(R.id.img_deviceQRCode);
        Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // getPixels gives ARGB ints, which RGBLuminanceSource turns into the grey values that the
        // reader binarizes.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals(MINI, decoded);
        // A tap on the popup's content closes it.
        popup.getContentView().performClick();
        assertFalse(popup.isShowing());
    }

    /** The user list's rows as laid out. */
    View row(int index, int button) {
        ListView list = app.view(R.id.lv_userList);
        // Measured and laid out here so the ListView builds its row views; a width of exactly 480
        // and a height of up to 2000 lets every row be made.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        // getChildAt indexes the views as laid out, and these match adapter positions only while
        // the list is unscrolled.
        return list.getChildAt(index).findViewById(button);
    }

    int rows() {
        ListView list = app.view(R.id.lv_userList);
        // Zero until the user list's adapter is set.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void job5_usersListTransferAndRemove() throws Exception {
        account("13800000001", MINI);
        activate();
        // Two more accounts bound to the same device; the first account keeps main control, as the
        // transfer below shows.
        int bob = account("13800000002", MINI);
        account("13800000003", MINI);
        login("13800000001");
        open(MINI);
        app.click(R.id.rl_users);
        assertTrue(app.waitUntil(() -> rows() == 3, 5000));
        assertEquals("U01", ((TextView) row(0, R.id.tv_nickName)).getText().toString());
        // The signed-in main controller's own row has no delete button.
        assertEquals(View.GONE, row(0, R.id.btn_delUser).getVisibility());
        // a window of one and a half rows, scrolled by a row: the first row's view comes back for the third
        ListView list = app.view(R.id.lv_userList);
        // One row's pitch: its height plus the divider.
        int height = list.getChildAt(0).getHeight() + list.getDividerHeight();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height * 3 / 2, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height * 3 / 2);
        list.scrollListBy(height);
        assertEquals(2, list.getLastVisiblePosition());
        // The third row reuses the view that was row 0, whose delete button was GONE, so this
        // checks that the adapter sets the visibility on every bind.
        assertEquals(View.VISIBLE, list.getChildAt(list.getChildCount() - 1).findViewById(R.id.btn_delUser).getVisibility());
        list.scrollListBy(-height);
        // Row 2 is U03; after confirming, two users remain.
        row(2, R.id.btn_delUser).performClick();
        tapDialog(str(R.string.system_yes));
        assertTrue(app.waitUntil(() -> rows() == 2, 5000));
        // Row 1 is U02, the bob account; handing control to it moves U02 to the top.
        row(1, R.id.btn_changePermission).performClick();
        tapDialog(str(R.string.system_yes));
        assertTrue(app.waitUntil(() -> "U02".contentEquals(((TextView) row(0, R.id.tv_nickName)).getText()), 5000));
        assertEquals(bob, post("DevicesDetail", "devicesId", MINI).getJSONObject("device").getInt("maincontrolid"));
        // The former main controller, now in row 1, can no longer hand over control.
        assertEquals(View.GONE, row(1, R.id.btn_changePermission).getVisibility());
    }

    @Test
    public void job6_boundPlantOpensUnbindsAndAdds() throws Exception {
        int user = account("13800000001", MINI);
        activate();
        // Bound with cycle 2; its devplantid must come back as an extra of the plant screen.
        int devPlant = post("deviceAddPlantByPlant", "devicesId", MINI, "userId", user, "holdId", 1, "plantId", 1, "cycle", 2)
                .getJSONObject("plantInfo").getInt("devplantid");
        login("13800000001");
        open(MINI);
        // Waits for a second plantInfoList call so the page has loaded the plant before it is
        // clicked.
        assertTrue(app.waitUntil(() -> log("plantInfoList") >= 2, 5000));
        app.pump(300);
        app.click(R.id.cImg_plantImg);
        assertTrue(app.waitUntil(() -> app.current() instanceof Gaiaa_Plant_Activity, 3000));
        Intent plant = app.current().getIntent();
        assertEquals(devPlant, plant.getIntExtra("devplantId", 0));
        assertEquals(1, plant.getIntExtra("type", 0));
        // A Mini page passes deviceType 2.
        assertEquals(2, plant.getIntExtra("deviceType", 0));
        // The fragment tag joins the device id and the current display mode with an underscore.
        assertEquals(MINI + "_" + Global.displayMode, plant.getStringExtra("fragmentTag"));
        app.current().finish();
        app.pump(300);
        // The long press reveals the delete button.
        app.view(R.id.cImg_plantImg).performLongClick();
        assertEquals(View.VISIBLE, app.view(R.id.imgBtn_delPlant).getVisibility());
        app.click(R.id.imgBtn_delPlant);
        tapDialog(str(R.string.system_ok));
        // After the unbind, the image falls back to the add-plant default, and a click then opens
        // the search in mode 1 for this device.
        assertTrue(app.waitUntil(() -> image(R.id.cImg_plantImg) == R.mipmap.gaiaa_device_btn_addplant_defimg, 5000));
        assertEquals(0, post("plantInfoList", "deviceId", MINI, "userId", user).getJSONArray("plantInfolist").length());
        app.click(R.id.cImg_plantImg);
        assertTrue(app.waitUntil(() -> app.current() instanceof Gaiaa_PlantList_Search_Activity, 3000));
        Intent search = app.current().getIntent();
        assertEquals(MINI, search.getStringExtra("devicesId"));
        assertEquals(1, search.getIntExtra("mode", 0));
    }

    @Test
    public void job7_offlineBannerAndLowWaterWarning() throws Exception {
        account("13800000001", MINI);
        // Never activated, so the page treats the device as offline.
        login("13800000001");
        open(MINI);
        assertEquals(View.VISIBLE, app.view(R.id.ll_notice).getVisibility());
        assertEquals(str(R.string.gaiaa_device_gaiaa_txt9), text(R.id.tv_notice));
        assertEquals(R.mipmap.gaiaa_device_ic_gaiaamini_offline, image(R.id.img_ic_gaiaamini));
        assertTrue(toast(R.string.gaiaa_device_offline_txt));
        // activated, its tank nearly empty: the poll clears the offline banner and warns of the water
        activate();
        // Sets the level the device reports for MINI to 5, low enough for the warning.
        app.server.setWater(MINI, 5);
        app.pull(R.id.refresh);
        // One pull both clears the offline notice and replaces it with the low-water text.
        assertTrue(app.waitUntil(() -> str(R.string.gaiaa_device_gaiaa_txt15).equals(text(R.id.tv_notice)), 10000));
        assertEquals(R.mipmap.gaiaa_device_ic_waterlevel_low, image(R.id.imgBtn_waterLevel));
        assertEquals(R.mipmap.gaiaa_device_ic_gaiaamini_online, image(R.id.img_ic_gaiaamini));
    }

    @Test
    public void job8_flzScreenSendsTheOrder() throws Exception {
        ready(MINI);
        app.launch(Gaiaa_Flz_Activity.class, new Intent(app.app, Gaiaa_Flz_Activity.class).putExtra("devicesId", MINI));
        app.type(R.id.run_time1, "30");
        try (DatagramSocket device = silentDevice()) {
            byte[][] sent = {null};
            app.click(R.id.btn_enter1);
            // sent is a one-element array so the lambda can keep the last frame; each check waits
            // up to 100 ms, and the loop stops at the first frame whose byte 38 is 0x2B.
            assertTrue(app.waitUntil(() -> (sent[0] = frame(device)) != null && sent[0][38] == 0x2B, 5000));
            assertEquals(30, sent[0][41]); // the run time typed in
        }
    }

    // ------------------------------------------------------------ error paths the jobs rest on

    /** Stops the stand-in and takes its UDP port, as a device that never answers. */
    DatagramSocket silentDevice() throws Exception {
        // Stopping the server first frees port 5012, and reuse-address lets this socket bind it at
        // once.
        app.server.stop();
        DatagramSocket silent = new DatagramSocket(null);
        silent.setReuseAddress(true);
        silent.bind(new java.net.InetSocketAddress("127.0.0.1", 5012));
        // A 100 ms timeout keeps each frame() call short, so waitUntil can poll again and again.
        silent.setSoTimeout(100);
        return silent;
    }

    /** The next frame that came to the silent device, or null when none came. */
    static byte[] frame(DatagramSocket silent) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[256], 256);
        try {
            silent.receive(p);
            // Returns the whole 256-byte buffer, not trimmed to the packet's length; callers read
            // fixed offsets such as 38.
            return p.getData();
        } catch (java.net.SocketTimeoutException e) {
            return null;
        }
    }

    @Test
    public void serverGone_networkErrorThenNoAnswerAfterTheResends() throws Exception {
        ready(MINI);
        try (DatagramSocket silent = silentDevice()) {
            // Counts only status frames, those with 0x24 at byte 38, over the whole wait.
            int[] frames = {0};
            app.pull(R.id.refresh);
            assertTrue(app.waitUntil(() -> {
                byte[] frame = frame(silent);
                frames[0] += frame != null && frame[38] == 0x24 ? 1 : 0;
                // Both the device-no-answer toast and the network-error toast must have been
                // shown.
                return ShadowToast.showedToast(str(R.string.gaiaa_devicenoanswer_txt))
                        && ShadowToast.showedToast(str(R.string.gaiaa_network_error_txt));
            }, 20000));
            // Exactly three status frames, the order and its resends, with none sent after the
            // page gives up.
            assertEquals(3, frames[0]);
            assertFalse(((SwipeRefreshLayout) app.view(R.id.refresh)).isRefreshing());
        }
    }

    @Test
    public void sendFails_networkErrorAndNothingChanges() throws Exception {
        ready(MINI);
        System.setProperty("splant.udp.host", "bad::host"); // refused on the machine: no lookup, nothing sent
        app.click(R.id.imgBtn_water);
        assertTrue(app.waitUntil(() -> toast(R.string.gaiaa_network_error_txt), 15000));
        // The water button keeps its off image, and the server never saw command 0x03.
        assertEquals(R.mipmap.gaiaa_device_btn_water_off, image(R.id.imgBtn_water));
        assertEquals(0, log("command 0x03"));
    }

    @Test
    public void notTheMainController_isRefusedRenameAndPlantBinding() throws Exception {
        account("13800000001", MINI);
        activate();
        account("13800000002", MINI);
        // Signs in as the second account, which is not the device's main controller.
        login("13800000002");
        open(MINI);
        app.click(R.id.imgBtn_edit);
        assertTrue(toast(R.string.gaiaa_device_gaiaamini_txt24));
        // The refused rename never opens the name field.
        assertEquals(View.GONE, app.view(R.id.edt_deviceName).getVisibility());
        app.click(R.id.cImg_plantImg);
        assertTrue(toast(R.string.gaiaa_device_gaiaamini_txt30));
        app.pump(300);
        assertFalse(app.current() instanceof Gaiaa_PlantList_Search_Activity);
        app.click(R.id.rl_users);
        assertTrue(app.waitUntil(() -> rows() == 2, 5000));
        // A user who is not the main controller gets no delete button on the other user's row.
        assertEquals(View.GONE, row(1, R.id.btn_delUser).getVisibility());
    }

    @Test
    public void serverRefusals_showFailureOrItsMessage() throws Exception {
        int user = account("13800000001", MINI);
        activate();
        int bob = account("13800000002", MINI);
        post("deviceAddPlantByPlant", "devicesId", MINI, "userId", user, "holdId", 1, "plantId", 1, "cycle", 1);
        login("13800000001");
        open(MINI);
        assertTrue(app.waitUntil(() -> log("plantInfoList") >= 2, 5000));
        app.click(R.id.imgBtn_edit);
        // An empty name is refused with the generic failure toast, and the field stays open.
        app.type(R.id.edt_deviceName, "");
        app.click(R.id.imgBtn_edit);
        assertTrue(app.waitUntil(() -> toast(R.string.gaiaa_update_failure_txt), 5000));
        assertEquals(View.VISIBLE, app.view(R.id.edt_deviceName).getVisibility());
        // control moved to another user on another phone: the server refuses the plant's removal
        post("deviceTransferController", "devicesId", MINI, "userId", bob);
        app.pump(300);
        app.view(R.id.cImg_plantImg).performLongClick();
        app.click(R.id.imgBtn_delPlant);
        tapDialog(str(R.string.system_ok));
        // The server's own message is shown as the toast.
        assertTrue(app.waitUntil(() -> "Only the device's main controller can remove its plant".equals(app.lastToast()), 5000));
        // The plant stays bound.
        assertEquals(1, post("plantInfoList", "deviceId", MINI, "userId", user).getJSONArray("plantInfolist").length());
    }
}
