/*
 * Robolectric tests run the plant features end to end through AppDriver: phone registration,
 * device binding through form POSTs to the server, and activation by a UDP datagram. After setting
 * up, each test logs in with enter() and then waits on conditions that are polled for up to 8 s by
 * default. Assertions read views by id, server log lines through count(), toasts through
 * ShadowToast's count and the last toast's text, and reported intents in `reports`. Failures are
 * produced by pointing the "splant.server" system property at a closed or silent port, or by
 * stopping the server.
 */
package com.galdedex.splant.UILevel.gaiaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdedex.splant.AppDriver;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.event.AddPlant;
import com.galdedex.splant.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The plant jobs from the start (a phone number registered and signed in through the app's own
 * screens) against the stand-in server and its devices: plant status, encyclopedia, search and
 * binding a plant, with the error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlantJobsTest {
    /**
     * Device ids used across the tests: MINI in the fault and binding tests, GROW in plantStatus,
     * where the device has the humidifier.
     */
    static final String MINI = "6701A2B3C4D5E6F70000ACCF23A1B201";
    static final String GROW = "6701A2B3C4D5E6F70000ACCF23A1B301";

    /**
     * Only encyclopedia() reads these reports, to find the shop intent.
     */
    private final ByteArrayOutputStream reports = new ByteArrayOutputStream();
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver(new PrintStream(reports, true));
        // displayMode is a static field, so it is reset here and each test starts in the same
        // mode.
        Global.displayMode = 0;
        new AddPlant(null, null);
    }

    @After
    public void tearDown() {
        app.close();
    }

    // ------------------------------------------------------------------ helpers

    private void until(String what, Callable<Boolean> condition) {
        // 8000 ms is the default wait. Slower checks pass their own limit, such as 15000.
        until(what, condition, 8000);
    }

    private void until(String what, Callable<Boolean> condition, long millis) {
        // The assertion message names what was awaited, so a timeout says which step failed.
        assertTrue(what, app.waitUntil(condition, millis));
    }

    private void waitFor(Class<?> screen) {
        until("screen " + screen.getSimpleName(), () -> screen.isInstance(app.current()));
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return app.view(id).getVisibility() == View.VISIBLE;
    }

    private int items(int listId) {
        RecyclerView list = app.view(listId);
        // A list without an adapter, before its first load, counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** A form POST to the stand-in server, for set-up. */
    private void post(String api, String form) throws Exception {
        // The server's JSON reply must report succeed = 1; the API name labels any failure.
        assertEquals(api, 1, app.post(api, form).getInt("succeed"));
    }

    /** Registers 13800000001 by phone and signs in (README's start); binds and activates the devices first. */
    private void signIn(String... devices) throws Exception {
        // This only registers; enter() later types the password and logs in. Each device is bound
        // to user 1 and activated right after its own addDevice, because activation applies to the
        // device bound last.
        app.registerByPhone("13800000001");
        for (String d : devices) {
            post("addDevice", "devicesId=" + d + "&userId=1");
            activate();
        }
    }

    /** The Wi-Fi set-up datagram: the stand-in activates the device last bound. */
    private void activate() throws Exception {
        // The socket is closed on exit. receive() blocks for up to 5 s for a reply of at most 64
        // bytes, so activate() returns only after the server answered, and otherwise throws a
        // timeout.
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] b = "SMARTLINK\nhome\nsecret1".getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", 5012)));
            s.setSoTimeout(5000);
            s.receive(new DatagramPacket(new byte[64], 64));
        }
    }

    private void enter(boolean devicePage) {
        app.type(R.id.edt_psw, "secret1");
        app.click(R.id.btn_enter);
        waitFor(Gaiaa_Main_Activity.class);
        if (devicePage) { // the page has its plants and the device's status
            // The device page counts as ready once the server log shows both the plant list
            // request and the "command 0x24" line. The 500 ms pump then lets the UI apply the
            // replies.
            until("device page", () -> count("POST plantInfoList") > 0 && count("command 0x24") > 0);
            app.pump(500);
        }
    }

    private void bindPlant(String device, int plantId) throws Exception {
        // Binds on the server directly, without the UI. bindPlantRefused also uses this to fill
        // the place while the stage screen is open.
        post("deviceAddPlantByPlant", "devicesId=" + device + "&userId=1&holdId=1&cycle=2&plantId=" + plantId);
    }

    /** Taps view viewId of the list item at adapter position. */
    private void tapItem(int listId, int position, int viewId) {
        // Scrolling first makes the holder exist; findViewHolderForAdapterPosition gives null for
        // a position that is not laid out, which would throw here.
        RecyclerView list = app.view(listId);
        list.scrollToPosition(position);
        app.pump(100);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        app.pump(100);
    }

    private void scrollToEnd(int listId) {
        ((RecyclerView) app.view(listId)).scrollToPosition(items(listId) - 1);
        app.pump(300);
    }

    /** Pulls the list down from its top. */
    private void pull(int listId) {
        RecyclerView list = app.view(listId);
        list.scrollToPosition(0);
        app.pump(200);
        // A 300-pixel downward drag from y 20 to y 320 over 300 ms, starting at the list's top,
        // which is what starts a refresh.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 320, 0));
    }

    /** Whether a toast with this text came after the first `before` toasts. */
    private boolean toast(int before, int text) {
        // Both parts must hold: more toasts than `before` have been shown, and the latest one has
        // this text. Only the last toast is compared, so a later toast hides an earlier match.
        return ShadowToast.shownToastCount() > before && app.app.getString(text).equals(app.lastToast());
    }

    /** Server log lines holding all the parts. */
    private int count(String... parts) {
        // The server's threads append to the log while it is read, so the stream runs under the
        // log's lock.
        synchronized (app.server.log) {
            // A line counts only if it contains every part. For example, count("page=1", "type=2")
            // counts first-page requests for type 2.
            return (int) app.server.log.stream().filter(l -> Arrays.stream(parts).allMatch(l::contains)).count();
        }
    }

    private static int image(View view) {
        // The shadow gives the resource id the drawable was made from, so icons are compared
        // against R.mipmap ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Live threads of the kinds the plant screen starts: its receive thread and resend timer. */
    private static long plantScreenThreads() {
        // Any live thread named "Timer-…" counts too, so callers take a baseline before opening
        // the plant screen and compare against it.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
                && (t.getClass().getName().endsWith("Gaiaa_Plant_Activity$CommThread") || t.getName().startsWith("Timer-"))).count();
    }

    /** A load-more at the list's end while the server is out of reach, then once it answers again. */
    private void loadMoreFailsThenLoads(String dead, String server, int all) {
        // Points the app at the dead address and notes the toast count, so the failed load-more is
        // matched to its own toast.
        System.setProperty("splant.server", dead);
        int toasts = ShadowToast.shownToastCount();
        scrollToEnd(R.id.lrv_plantList);
        until("load-more failed", () -> toast(toasts, R.string.system_request_error));
        System.setProperty("splant.server", server);
        ((RecyclerView) app.view(R.id.lrv_plantList)).scrollToPosition(0);
        app.pump(200);
        scrollToEnd(R.id.lrv_plantList);
        until("the failed page", () -> items(R.id.lrv_plantList) == all);
    }

    // ------------------------------------------------------------------ job 1: plant status

    /** Device page → plant: detail, warnings, gauges, soil, setRemind, water and spray; back stores the warning time. */
    @Test
    public void plantStatus() throws Exception {
        signIn(GROW);
        bindPlant(GROW, 16); // cherry tomato: wants moisture 4 and nutrient 5, the device has 3 and 4
        enter(true);
        // The baseline of matching threads before the plant screen opens; leaving the screen must
        // bring the count back to it.
        long threads = plantScreenThreads();
        app.click(R.id.cImg_plantImg);
        waitFor(Gaiaa_Plant_Activity.class);
        // The soil reply is in once the thirsty warning shows and the server has logged the
        // reminder for bound plant 1.
        until("soil reply", () -> shown(R.id.ll_warningThirsty) && count("thirst reminder for bound plant 1") > 0);
        assertEquals("Cherry Tomato", text(R.id.tv_plantNameen));
        assertEquals("樱桃番茄", text(R.id.tv_plantName));
        assertEquals(20, ((ProgressBar) app.view(R.id.pro_plantProgress)).getProgress());
        assertTrue(shown(R.id.ll_warnningSuppNutrition));
        // The thirsty warning's text must use this colour resource.
        int fruit = app.app.getResources().getColor(R.color.gaiaa_encyfragment_color2);
        assertEquals(fruit, ((TextView) app.view(R.id.tv_warningThirsty)).getCurrentTextColor());
        assertEquals(39, ((ProgressBar) app.view(R.id.cSkBar_ambTemp)).getProgress());
        assertEquals("24°C", text(R.id.tv_ambTemp));
        assertEquals(55, ((ProgressBar) app.view(R.id.cSkBar_ambHum)).getProgress());
        assertEquals("55%", text(R.id.tv_ambHum));
        assertEquals(R.mipmap.gaiaa_plant_ic_soilhumidity_warning, image(app.view(R.id.img_soilHumidity2)));
        assertEquals(R.mipmap.gaiaa_plant_ic_soilnutrient_normal, image(app.view(R.id.img_soilNutrient3)));

        app.click(R.id.btn_water);
        // The water button's label switches between the watering and not-watering strings as the
        // device confirms each command.
        until("watering", () -> text(R.id.btn_water).equals(app.app.getString(R.string.gaiaa_plant_txt11)));
        app.click(R.id.btn_water);
        until("not watering", () -> text(R.id.btn_water).equals(app.app.getString(R.string.gaiaa_plant_txt7)));
        assertTrue(shown(R.id.btn_addHum)); // a Gaiaa device has the humidifier
        // The button must show for this device before it is tapped to start spraying.
        app.click(R.id.btn_addHum);
        until("spraying", () -> text(R.id.btn_addHum).equals(app.app.getString(R.string.gaiaa_plant_txt12)));

        app.click(R.id.btn_goBack);
        waitFor(Gaiaa_Main_Activity.class);
        // Going back stores the warning time under the plant id bound above, 16.
        assertTrue(app.app.getSharedPreferences("Warnings", Context.MODE_PRIVATE).contains("16"));
        until("the screen's receive thread and timer end", () -> plantScreenThreads() <= threads);
    }

    /** Device offline → its toast; probes out of the soil → probe warning and the page's badge; a silent device → no answer. */
    @Test
    public void plantScreenDeviceFaults() throws Exception {
        signIn();
        // MINI is bound but not activated, so the plant screen finds it offline.
        post("addDevice", "devicesId=" + MINI + "&userId=1"); // not activated yet
        bindPlant(MINI, 1); // rose: the device's soil suits it, so the page shows no badge
        enter(true);
        // The toast count is taken before the tap, so only the offline toast opening the screen
        // causes can match.
        int toasts = ShadowToast.shownToastCount();
        app.click(R.id.cImg_plantImg);
        waitFor(Gaiaa_Plant_Activity.class);
        until("offline", () -> toast(toasts, R.string.gaiaa_device_offline_txt));
        // Besides the toast, no dialog is left showing.
        assertTrue(!app.lastDialog().isShowing());
        app.click(R.id.btn_goBack);
        waitFor(Gaiaa_Main_Activity.class);
        // The rose suits the device's soil, so the page shows no badge after the visit.
        assertTrue(!shown(R.id.tv_abnCount));

        activate();
        // From here the server reports MINI's probes as out of the soil.
        app.server.setProbesOut(MINI, true);
        app.click(R.id.cImg_plantImg);
        waitFor(Gaiaa_Plant_Activity.class);
        until("probe warning", () -> shown(R.id.ll_warningRod));
        assertEquals(app.app.getString(R.string.gaiaa_plant_txt18), text(R.id.tv_warningRod));

        // With the server stopped, the water command gets no reply, and the no-answer toast may
        // take up to 15 s.
        app.server.stop();
        app.click(R.id.btn_water);
        until("no answer", () -> toast(0, R.string.gaiaa_devicenoanswer_txt), 15000);

        long now = SystemClock.uptimeMillis();
        // The Back key is sent as a press and a release, in place of the go-back button. After
        // that, the page's badge counts the one plant with a warning.
        app.current().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        app.current().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        waitFor(Gaiaa_Main_Activity.class);
        assertTrue(shown(R.id.tv_abnCount));
        assertEquals("1", text(R.id.tv_abnCount));

        // opened without a plant: no device to reach, and the water button says so
        app.launch(Gaiaa_Plant_Activity.class);
        app.click(R.id.btn_water);
        // With no plant, the water button shows the network-error toast.
        until("no plant", () -> toast(0, R.string.gaiaa_network_error_txt));
    }

    // ------------------------------------------------------------------ job 2: encyclopedia

    /** Plants tab → a type → paged list, pull to refresh → a plant → its page and shop link. */
    @Test
    public void encyclopedia() throws Exception {
        signIn();
        enter(false);
        app.click(R.id.rdoBtn_plants);
        // Four type cells; the last is the search cell, which has no bottom bar.
        until("types", () -> items(R.id.rv_planttype) == 4);
        RecyclerView types = app.view(R.id.rv_planttype);
        app.pump(200);
        // After the pump the cells are laid out, so child index matches adapter position.
        assertEquals("观叶", ((TextView) types.getChildAt(0).findViewById(R.id.tv_plantTypeName)).getText().toString());
        assertEquals("花卉", ((TextView) types.getChildAt(1).findViewById(R.id.tv_plantTypeName)).getText().toString());
        assertTrue(types.getChildAt(3).findViewById(R.id.ll_bottom_bg).getVisibility() == View.GONE); // search cell
        tapItem(R.id.rv_planttype, 0, R.id.img_plant);
        waitFor(Gaiaa_PlantList_Activity.class);
        until("page 1", () -> items(R.id.lrv_plantList) == 16); // header + 15
        scrollToEnd(R.id.lrv_plantList);
        until("page 2", () -> items(R.id.lrv_plantList) == 18);
        scrollToEnd(R.id.lrv_plantList);
        app.pump(500);
        // A short second page (18 − 16 = 2 plants) ends paging, so no page 3 is requested.
        assertEquals(0, count("page=3")); // no more after a short page
        pull(R.id.lrv_plantList);
        // The pull asks again for page 1 of the type, so it now appears twice in the log, and the
        // list is back to header plus 15.
        until("refreshed", () -> count("page=1", "type=2") == 2 && items(R.id.lrv_plantList) == 16);

        // Position 1 is the first plant, after the header.
        tapItem(R.id.lrv_plantList, 1, R.id.cImg_plantImg);
        waitFor(Gaiaa_PlantInfo_Activity.class);
        until("plant", () -> text(R.id.tv_plantName).equals("绿萝"));
        assertEquals("观叶", text(R.id.tv_plantTypeName));
        assertEquals("Epipremnum aureum", text(R.id.tv_plantName_na));
        assertEquals("50%-80%", text(R.id.tv_humidity));
        assertEquals("15-30°C", text(R.id.tv_temp));
        assertTrue(text(R.id.jtv_plantIntroduce).startsWith("A hardy trailing plant"));
        assertEquals(R.mipmap.gaiaa_plant_ic_soilhumidity_normal, image(app.view(R.id.img_soilhum2)));
        assertEquals(R.mipmap.gaiaa_plant_ic_soilnutrient_normal, image(app.view(R.id.img_soilnut1)));
        app.click(R.id.btn_buyPlant);
        app.pump(200);
        // The buy button's shop intent ends up in the driver's reports.
        assertTrue(reports.toString("UTF-8").contains("opens android.intent.action.VIEW " + app.server.getBaseUrl() + "/Shop/plant/8"));
    }

    /**
     * The server out of reach → the types' reload panel, then the list's toast; each loads again once it
     * answers. A load-more that fails, on the list and in the search, brings its page when tried again.
     */
    @Test
    public void encyclopediaServerOutOfReach() throws Exception {
        signIn();
        enter(false);
        // The real server URL is kept so each failure can be undone.
        String server = System.getProperty("splant.server");
        String dead;
        // Binding port 0 gives a free port, and closing the socket right away leaves nothing
        // listening, so requests to `dead` fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + closed.getLocalPort();
        }
        System.setProperty("splant.server", dead);
        app.click(R.id.rdoBtn_plants);
        // With the server out of reach, the types show the reload panel and a network toast
        // instead of the list.
        until("reload panel", () -> shown(R.id.rl_reLoad) && toast(0, R.string.gaiaa_network_error_txt));
        assertTrue(!shown(R.id.rv_planttype));
        System.setProperty("splant.server", server);
        // The server property is restored before the reload tap, so the reload succeeds.
        app.click(R.id.tv_reload);
        until("types", () -> shown(R.id.rv_planttype) && !shown(R.id.rl_reLoad) && items(R.id.rv_planttype) == 4);

        System.setProperty("splant.server", dead);
        int toasts = ShadowToast.shownToastCount();
        tapItem(R.id.rv_planttype, 1, R.id.img_plant);
        waitFor(Gaiaa_PlantList_Activity.class);
        until("list failed", () -> toast(toasts, R.string.system_request_error));
        // After the failed load only the header row is in the list.
        assertEquals(1, items(R.id.lrv_plantList)); // the header
        System.setProperty("splant.server", server);
        pull(R.id.lrv_plantList);
        until("pulled again", () -> items(R.id.lrv_plantList) == 8); // header + 7 flowers

        app.click(R.id.btn_goBack);
        waitFor(Gaiaa_Main_Activity.class);
        tapItem(R.id.rv_planttype, 0, R.id.img_plant);
        waitFor(Gaiaa_PlantList_Activity.class);
        until("foliage page 1", () -> items(R.id.lrv_plantList) == 16);
        // After the failed load-more, the foliage list must reach 18 rows, header included.
        loadMoreFailsThenLoads(dead, server, 18);
        app.click(R.id.btn_goBack);
        waitFor(Gaiaa_Main_Activity.class);
        tapItem(R.id.rv_planttype, 3, R.id.img_plant);
        waitFor(Gaiaa_PlantList_Search_Activity.class);
        app.type(R.id.edt_searchTxt, "a");
        app.click(R.id.imgBtn_search);
        until("search page 1", () -> items(R.id.lrv_plantList) == 15);
        // The search list has no header, so all 19 matching names fill it.
        loadMoreFailsThenLoads(dead, server, 19);
    }

    /** The types' request fails after the user has left the main screen: the old page takes it and nothing shows. */
    @Test
    public void encyclopediaFailsAfterTheUserLeft() throws Exception {
        signIn();
        enter(false);
        View reload;
        int toasts;
        try (ServerSocket silent = new ServerSocket(0)) { // takes the request and never answers; closed, it fails it
            System.setProperty("splant.server", "http://127.0.0.1:" + silent.getLocalPort());
            app.click(R.id.rdoBtn_plants);
            // The panel is taken from the main screen before leaving it, since app.view would
            // later look in the next activity.
            reload = app.view(R.id.rl_reLoad);
            toasts = ShadowToast.shownToastCount();
            app.current().onBackPressed();
            // When the try block ends, the silent socket closes and the pending request fails,
            // after the main screen is gone.
            until("left", () -> !(app.current() instanceof Gaiaa_Main_Activity));
        }
        // The failure still reaches the old page's panel, but adds no toast.
        until("failed", () -> reload.getVisibility() == View.VISIBLE);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // ------------------------------------------------------------------ job 3: search

    /** A keyword pages through the plants; nothing found → the toast; a new search pages again from 1. */
    @Test
    public void search() throws Exception {
        signIn();
        enter(false);
        app.click(R.id.rdoBtn_plants);
        until("types", () -> items(R.id.rv_planttype) == 4);
        tapItem(R.id.rv_planttype, 3, R.id.img_plant);
        waitFor(Gaiaa_PlantList_Search_Activity.class);
        // Outside binding mode, the search has no enter button.
        assertTrue(!shown(R.id.tv_enter));
        app.type(R.id.edt_searchTxt, "a");
        app.click(R.id.imgBtn_search);
        until("page 1", () -> items(R.id.lrv_plantList) == 15);
        scrollToEnd(R.id.lrv_plantList);
        until("page 2", () -> items(R.id.lrv_plantList) == 19); // 19 names hold an "a"
        app.type(R.id.edt_searchTxt, "xyz");
        app.click(R.id.imgBtn_search);
        until("nothing found", () -> app.app.getString(R.string.gaiaa_plantsearch_txt0).equals(app.lastToast()));
        // A search that finds nothing empties the list as well as showing the toast.
        assertEquals(0, items(R.id.lrv_plantList));
        app.type(R.id.edt_searchTxt, "a");
        app.click(R.id.imgBtn_search);
        until("page 1 again", () -> items(R.id.lrv_plantList) == 15);
        scrollToEnd(R.id.lrv_plantList);
        until("page 2 again", () -> items(R.id.lrv_plantList) == 19);
        // Exactly two page-2 requests for "a", one per search, show that the new search paged
        // again from 1.
        assertEquals(2, count("page=2", "keyword=a"));
    }

    // ------------------------------------------------------------------ job 4: binding a plant

    /**
     * Device page → search in mode 1, scrolled to its end (the empty third page keeps the list) → a
     * plant of page 2 → a growth stage → bound, and the page opens it.
     */
    @Test
    public void bindPlant() throws Exception {
        signIn(MINI);
        enter(true);
        app.click(R.id.cImg_plantImg);
        waitFor(Gaiaa_PlantList_Search_Activity.class);
        // In binding mode the search lists the plants as soon as it opens, with no keyword, and
        // shows the enter button.
        until("plants", () -> items(R.id.lrv_plantList) == 15);
        assertTrue(shown(R.id.tv_enter));
        scrollToEnd(R.id.lrv_plantList);
        until("page 2", () -> items(R.id.lrv_plantList) == 30);
        int toasts = ShadowToast.shownToastCount();
        scrollToEnd(R.id.lrv_plantList);
        // The third page is requested but comes back empty: the list keeps its 30 rows and no
        // nothing-found toast appears.
        until("page 3", () -> count("page=3") > 0);
        app.pump(300);
        assertEquals(30, items(R.id.lrv_plantList));
        assertFalse(toast(toasts, R.string.gaiaa_plantsearch_txt0));
        // Position 16 lies on page 2, and tapping it makes that plant the choice.
        tapItem(R.id.lrv_plantList, 16, R.id.cImg_plantImg);
        app.click(R.id.tv_enter);
        waitFor(Gaiaa_SelectPlantCycle_Activity.class);
        assertEquals("辣椒", text(R.id.tv_plantName));
        ((RadioButton) app.view(R.id.rdo_cycle1)).setChecked(true);
        app.click(R.id.tv_enter);
        waitFor(Gaiaa_Main_Activity.class);
        // The server log confirms the binding and the cycle value sent.
        assertTrue(count("plant 17 bound to device " + MINI + " place 1 as 1") > 0);
        assertTrue(count("cycle=2") > 0);
        app.click(R.id.cImg_plantImg); // the page took AddPlant: the plant opens
        waitFor(Gaiaa_Plant_Activity.class);
        until("plant", () -> text(R.id.tv_plantNameen).equals("Chili Pepper"));
    }

    /**
     * The plant types for a device: the search cell opens the search in binding mode; the place got a
     * plant meanwhile → the server's refusal shows and the stage screen stays.
     */
    @Test
    public void bindPlantRefused() throws Exception {
        signIn(MINI);
        enter(true);
        // Launching with the devicesId extra opens the type screen for that device.
        app.launch(Gaiaa_PlantType_Activity.class,
                new android.content.Intent(app.app, Gaiaa_PlantType_Activity.class).putExtra("devicesId", MINI));
        until("types", () -> items(R.id.rv_planttype) == 4);
        tapItem(R.id.rv_planttype, 3, R.id.img_plant);
        waitFor(Gaiaa_PlantList_Search_Activity.class);
        until("plants", () -> items(R.id.lrv_plantList) == 15);
        app.click(R.id.tv_enter); // the first plant is chosen until another is tapped
        waitFor(Gaiaa_SelectPlantCycle_Activity.class);
        assertEquals("月季", text(R.id.tv_plantName));
        // Place 1 is filled on the server while the stage screen is open, so the app's own bind
        // request is refused.
        bindPlant(MINI, 8);
        app.click(R.id.tv_enter);
        until("refusal", () -> "Place 1 already holds a plant".equals(app.lastToast()));
        app.pump(300);
        // After the refusal the stage screen is still the current one.
        waitFor(Gaiaa_SelectPlantCycle_Activity.class);
    }
}
