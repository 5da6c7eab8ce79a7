/*
 * Drives the running app through AppDriver to check the me tab, the language choice, the web,
 * about and videos screens, and the value selector. Global.language and Global.loginType are
 * static and outlive a test, so setUp and tearDown both zero them around a fresh driver. The me()
 * helpers reach views through the fragment tagged "me" on the current FragmentActivity, so they
 * work only after the main screen shows and the me tab has been opened. Server requests are
 * checked by scanning app.server.log, and dialogs and toasts through the driver's lastDialog and
 * lastToast.
 */
package com.galdedex.splant.UILevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.galdedex.splant.AppDriver;
import com.galdedex.splant.Global;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_AboutUs_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Guide_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Login_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Main_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_UpdatePsw_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Videos_Activity;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Welcome_Activity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The me tab, language, web / about / videos and selector jobs, with the error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeAndLanguageJobsTest {
    /**
     * A new driver for each test holds the launched app, its server and the last dialog and toast
     * it saw.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver(System.out);
        // Resetting here as well as in tearDown means no earlier test class's language or login
        // type leaks into the first test.
        Global.language = 0;
        Global.loginType = 0;
    }

    @After
    public void tearDown() {
        app.close();
        Global.language = 0;
        Global.loginType = 0;
    }

    private void until(String what, Callable<Boolean> condition) {
        // waitUntil returns false when the condition has not held within 8000 ms, and the assert
        // then fails with what as its message.
        assertTrue(what, app.waitUntil(condition, 8000));
    }

    private void waitFor(Class<? extends Activity> screen) {
        // isInstance also accepts subclasses of screen.
        until("screen " + screen.getSimpleName(), () -> screen.isInstance(app.current()));
    }

    /** A view of the me tab. */
    @SuppressWarnings("unchecked")
    private <V extends View> V me(int id) {
        // The cast is unchecked, so a wrong V surfaces as a ClassCastException at the caller. If
        // no fragment is tagged "me", or it has no view yet, this throws a NullPointerException,
        // which is why callers open the me tab first.
        return (V) ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("me").getView().findViewById(id);
    }

    private String meText(int id) {
        return ((TextView) me(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean logHas(String part) {
        // The scan holds the log list's monitor, so appends made under the same lock cannot
        // interleave with the stream.
        synchronized (app.server.log) {
            return app.server.log.stream().anyMatch(l -> l.contains(part));
        }
    }

    private static <V extends View> V find(View view, Class<V> type, String text) {
        // This is a depth-first search that returns the first view that is a type and, when text
        // is non-null, whose text equals it. A text match casts to TextView, so text must be null
        // unless type is a TextView kind. Children are walked in index order. A view that is not a
        // ViewGroup ends the loop at once. When nothing matches, the result is null.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Guide, then the login screen. */
    private void toLogin() {
        app.launch(Gaiaa_Welcome_Activity.class);
        waitFor(Gaiaa_Guide_Activity.class);
        ((ViewPager) app.view(R.id.viewpager)).setCurrentItem(2);
        // The pager was first moved to index 2, the last of the guide's three pages, where
        // btn_start is clicked.
        app.click(R.id.btn_start);
        waitFor(Gaiaa_Login_Activity.class);
    }

    /** Registers 13800000001 by phone and signs in (README's start), then opens the me tab. */
    private void signInByPhone() {
        app.registerByPhone("13800000001");
        // Only the password is typed here, so the number must already be in the login form for the
        // sign-in to reach the main screen.
        app.type(R.id.edt_psw, "secret1");
        app.click(R.id.btn_enter);
        waitFor(Gaiaa_Main_Activity.class);
        // me() needs this tab opened before any lookup.
        app.click(R.id.rdoBtn_me);
    }

    /** Signs in with Sina through the sign-in stand-in's dialog, then opens the me tab. */
    private void signInWithSina() {
        toLogin();
        app.click(R.id.imgBtn_weiboLogin);
        // The click comes before the dialog exists, so the test waits for a showing AlertDialog
        // before pressing its positive button.
        until("Sina dialog", () -> app.lastDialog() instanceof AlertDialog && app.lastDialog().isShowing());
        ((AlertDialog) app.lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(Gaiaa_Main_Activity.class);
        app.click(R.id.rdoBtn_me);
    }

    /** Opens the birthday picker and sets the date (month from 0) or cancels it. */
    private void pickBirthday(int year, int month, int day, String button) {
        me(R.id.tv_birthday).performClick();
        // The picker is only known as a view inside the last dialog's decor tree, so both the wait
        // and the lookup search that tree.
        until("date picker", () -> app.lastDialog() != null && app.lastDialog().isShowing()
                && find(app.lastDialog().getWindow().getDecorView(), DatePicker.class, null) != null);
        View dialog = app.lastDialog().getWindow().getDecorView();
        // The month counts from 0, so 4 appears as 05 in the birthday text checked by callers.
        find(dialog, DatePicker.class, null).updateDate(year, month, day);
        find(dialog, Button.class, button).performClick();
        // The 100 ms pump lets the dialog's click reach the me tab before callers read it.
        app.pump(100);
    }

    @Test
    public void meTabShowsEditsSignsInOpensRowsAndLogsOut() throws Exception {
        signInByPhone();
        assertEquals("Ann", meText(R.id.tv_nickName));
        assertEquals("13800000001", meText(R.id.tv_mob));
        // A fresh phone account shows today's date in yyyy-MM-dd as its birthday, with a score of
        // 0.
        assertEquals(System_Util.getSystemCurrentTime("yyyy-MM-dd"), meText(R.id.tv_birthday));
        assertEquals("0", meText(R.id.tv_score));

        // imgBtn_edit toggles. The first tap opens the edit fields and the second saves; the save
        // is detected by edt_nickName going GONE.
        me(R.id.imgBtn_edit).performClick();
        ((TextView) me(R.id.edt_nickName)).setText("Annabel");
        me(R.id.rdb_sex_women).performClick();
        pickBirthday(1990, 4, 20, "OK");
        assertEquals("1990-05-20", meText(R.id.tv_birthday));
        me(R.id.imgBtn_edit).performClick();
        until("saved", () -> me(R.id.edt_nickName).getVisibility() == View.GONE);
        assertEquals("Annabel", meText(R.id.tv_nickName));
        assertFalse(me(R.id.rdb_sex_women).isEnabled());
        // The logged update request carries the new nickname, the picked birthday and sex=2 for
        // rdb_sex_women, and Global.user takes sex 2 as well.
        assertTrue(logHas("UsersUpdateInfo {birthday=1990-05-20, nickName=Annabel, sex=2, mobile=13800000001"));
        assertEquals(2, Global.user.getSex());

        me(R.id.imgBtn_sign).performClick();
        // One sign-in raises the score from 0 to 10.
        until("points", () -> meText(R.id.tv_score).equals("10"));

        // Each row pairs a view id with the activity class its tap must start.
        // getNextStartedActivity removes the intent it returns, so each check sees only its own
        // tap.
        Object[][] rows = {{R.id.rl_updatePsw, Gaiaa_UpdatePsw_Activity.class},
                {R.id.rl_language, System_LanguageSelect_Activity.class}, {R.id.rl_course, Gaiaa_Videos_Activity.class},
                {R.id.rl_about, Gaiaa_AboutUs_Activity.class}, {R.id.rl_questions, System_Web_Activity.class}};
        for (Object[] row : rows) {
            me((Integer) row[0]).performClick();
            Intent next = shadowOf(app.app).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            if (row[1] == System_Web_Activity.class) {
                // Only the help row carries a url extra, built on the server's base url.
                assertEquals(app.server.getBaseUrl() + "/Home/Help/index.html?user=1&lang=2", next.getStringExtra("url"));
            }
        }
        me(R.id.rl_shop).performClick();
        // The shop row puts its address in the intent's data, not in an extra.
        assertEquals(app.server.getBaseUrl() + "/Shop", shadowOf(app.app).getNextStartedActivity().getDataString());

        me(R.id.btn_loginOut).performClick();
        me(R.id.imgBtn_sign).performClick(); // a second tap while the screen closes does nothing
        waitFor(Gaiaa_Login_Activity.class);
        // After logout Global.user is null, and a new start from the welcome screen lands on login
        // again, so no session is kept.
        assertNull(Global.user);
        app.launch(Gaiaa_Welcome_Activity.class);
        waitFor(Gaiaa_Login_Activity.class);
    }

    @Test
    public void meTabRefusalsAndSinaUserHasNoPasswordRow() {
        signInWithSina();
        // The avatar counts as loaded once Glide has set a GlideDrawable, which happens after the
        // server image arrives.
        until("avatar from the server", () -> ((ImageView) me(R.id.cImg_plantImg)).getDrawable() instanceof GlideDrawable);
        // The password row and its divider are hidden for this login type.
        assertEquals(View.GONE, me(R.id.rl_updatePsw).getVisibility());
        assertEquals(View.GONE, me(R.id.v_updatePsw).getVisibility());
        String birthday = meText(R.id.tv_birthday);

        me(R.id.imgBtn_edit).performClick();
        pickBirthday(1990, 4, 20, "Cancel");
        // Cancel on the picker leaves the shown birthday as it was.
        assertEquals(birthday, meText(R.id.tv_birthday));
        // 32 characters: refused on the phone, nothing sent
        ((TextView) me(R.id.edt_nickName)).setText("abcdefghijabcdefghijabcdefghij12");
        me(R.id.imgBtn_edit).performClick();
        assertEquals("The nickname is too long", app.lastToast());
        assertFalse(logHas("UsersUpdateInfo"));
        // blanks only: sent trimmed, the server refuses, the edit box stays
        ((TextView) me(R.id.edt_nickName)).setText("   ");
        me(R.id.imgBtn_edit).performClick();
        // This toast comes only after the server answers, so it is awaited instead of read at
        // once.
        until("refused", () -> "Update failed".equals(app.lastToast()));
        assertEquals(View.VISIBLE, me(R.id.edt_nickName).getVisibility());

        me(R.id.imgBtn_sign).performClick();
        until("points", () -> meText(R.id.tv_score).equals("10"));
        me(R.id.imgBtn_sign).performClick();
        // A second sign-in on the same day is refused by the server and the score stays at 10.
        until("second sign-in", () -> "You have already signed in today".equals(app.lastToast()));
        assertEquals("10", meText(R.id.tv_score));
    }

    @Test
    public void languageChoiceRecreatesMainAndSurvivesNewStart() {
        signInWithSina();
        me(R.id.rl_language).performClick();
        waitFor(System_LanguageSelect_Activity.class);
        // Back leaves the language as it was
        app.click(R.id.rdoBtn_simplified_chinese);
        app.click(R.id.btn_goBack);
        waitFor(Gaiaa_Main_Activity.class);
        assertEquals(2, Global.language);
        // The languageConfig key is written only when enter is pressed on the select screen.
        assertFalse(app.app.getSharedPreferences("languageConfig", Context.MODE_PRIVATE).contains("language"));

        me(R.id.rl_language).performClick();
        waitFor(System_LanguageSelect_Activity.class);
        app.click(R.id.rdoBtn_simplified_chinese);
        app.click(R.id.btn_enter);
        // Enter recreates the main screen, so the test waits until the current activity is main
        // and its me tab label is in Chinese.
        until("main in Chinese", () -> app.current() instanceof Gaiaa_Main_Activity
                && "我的".equals(text(app.current(), R.id.rdoBtn_me)));
        assertEquals(1, Global.language);
        SharedPreferences config = app.app.getSharedPreferences("languageConfig", Context.MODE_PRIVATE);
        // The choice is stored as "zh" with isAuto false, which a later start reads back.
        assertEquals("zh", config.getString("language", null));
        assertFalse(config.getBoolean("isAuto", true));

        // a new start on an English phone
        RuntimeEnvironment.setQualifiers("en-rUS");
        // Clearing the in-memory value forces the welcome start to read languageConfig. The
        // Chinese result below therefore comes from the stored choice, despite the English
        // qualifiers.
        Global.language = 0;
        app.launch(Gaiaa_Welcome_Activity.class);
        waitFor(Gaiaa_Main_Activity.class);
        assertEquals(1, Global.language);
        assertEquals("我的", text(app.current(), R.id.rdoBtn_me));

        // OK on the restored choice keeps Chinese
        app.click(R.id.rdoBtn_me);
        me(R.id.rl_language).performClick();
        waitFor(System_LanguageSelect_Activity.class);
        app.click(R.id.btn_enter);
        waitFor(Gaiaa_Main_Activity.class);
        assertEquals(1, Global.language);
        // tv_txt1 shows for a manual choice and is GONE when following the system, as the next
        // test checks.
        assertEquals(View.VISIBLE, me(R.id.tv_txt1).getVisibility());
    }

    @Test
    public void followTheSystemOnAnEnglishPhoneKeepsEnglish() {
        signInWithSina();
        me(R.id.rl_language).performClick();
        waitFor(System_LanguageSelect_Activity.class);
        app.click(R.id.rdoBtn_simplified_chinese);
        // Auto overrides the earlier radio click, so under the default English qualifiers
        // Global.language stays 2 and isAuto is stored as true.
        app.click(R.id.rdoBtn_auto);
        app.click(R.id.btn_enter);
        waitFor(Gaiaa_Main_Activity.class);
        assertEquals(2, Global.language);
        assertEquals(View.GONE, me(R.id.tv_txt1).getVisibility());
        assertTrue(app.app.getSharedPreferences("languageConfig", Context.MODE_PRIVATE).getBoolean("isAuto", false));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void traditionalChinesePhoneKeepsTraditionalAtStartAndWhenFollowingTheSystem() throws Exception {
        // The session is written straight into the User preferences so that the welcome screen
        // skips both the guide and the login.
        app.post("userRegister", "number=ann@example.com&password=secret1&userName=Ann");
        app.app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false)
                .putInt("userId", 1).putString("token", "t1").putBoolean("isLogioned", true).commit();
        app.launch(Gaiaa_Welcome_Activity.class);
        waitFor(Gaiaa_Main_Activity.class);
        // Under the zh-rTW qualifiers the start sets language 6, and pressing enter with the
        // default selection keeps it.
        assertEquals(6, Global.language);
        app.click(R.id.rdoBtn_me);
        me(R.id.rl_language).performClick();
        waitFor(System_LanguageSelect_Activity.class);
        app.click(R.id.btn_enter);
        waitFor(Gaiaa_Main_Activity.class);
        assertEquals(6, Global.language);
    }

    @Test
    public void webScreenLoadsWalksBackAndCloses_aboutAndVideos() {
        String help = app.server.getBaseUrl() + "/Home/Help/index.html?user=1&lang=2";
        Intent intent = new Intent(app.app, System_Web_Activity.class).putExtra("url", help).putExtra("title", "Help");
        // The activity is launched directly with the url and title extras the other screens pass.
        Activity web = app.launch(System_Web_Activity.class, intent);
        WebView page = app.view(R.id.wv_webView);
        assertEquals(help, shadowOf(page).getLastLoadedUrl());
        assertEquals("Help", text(web, R.id.tv_title));
        // the page loads, then a link on it (the shadow keeps no history of its own)
        shadowOf(page).pushEntryToHistory(help);
        shadowOf(page).getWebViewClient().onPageFinished(page, help);
        page.loadUrl(app.server.getBaseUrl() + "/Home/Agreement/index.html");
        shadowOf(page).pushEntryToHistory(page.getUrl());
        // The first back walks the WebView history back to the help page and keeps the screen
        // open. The second back, with no history left, finishes it.
        app.click(R.id.btn_goBack);
        assertEquals(help, page.getUrl());
        assertFalse(web.isFinishing());
        app.click(R.id.btn_goBack);
        assertTrue(web.isFinishing());
        // The pump lets the finish settle before the same screen is launched again.
        app.pump(50);
        web = app.launch(System_Web_Activity.class, intent);
        // tv_close finishes the screen at once, whatever its history holds.
        app.click(R.id.tv_close);
        assertTrue(web.isFinishing());
        app.pump(50);

        // The version text starts with a space.
        assertEquals(" v1.0", text(app.launch(Gaiaa_AboutUs_Activity.class), R.id.tv_softVersion));
        app.launch(Gaiaa_Videos_Activity.class);
        app.click(R.id.tv_chickHere);
        // The videos link opens the in-app web screen with a video url and its own title, not an
        // external browser.
        Intent video = shadowOf(app.app).getNextStartedActivity();
        assertEquals(System_Web_Activity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("url").contains("youku.com"));
        assertEquals("Product videos", video.getStringExtra("title"));
    }

    @Test
    public void selectorStepsWithinRangeEnterReturnsCancelDoesNot() {
        // The selector runs on its own Robolectric activity with the range 16 to 30 and a starting
        // value of 29.
        Intent intent = new Intent(app.app, System_Selector_Activity.class).putExtra("TypeId", 3).putExtra("TagId", 7)
                .putExtra("MinValue", 16).putExtra("MaxValue", 30).putExtra("CurValue", 29);
        Activity selector = Robolectric.buildActivity(System_Selector_Activity.class, intent).setup().get();
        SeekBar bar = selector.findViewById(R.id.progresss);
        selector.findViewById(R.id.addBtn).performClick();
        selector.findViewById(R.id.addBtn).performClick();
        // Two adds from 29 stop at the maximum of 30.
        assertEquals("30", text(selector, R.id.curValueTv));
        bar.setProgress(0);
        selector.findViewById(R.id.reduceBtn).performClick();
        // Progress 0 maps to the minimum of 16, and reduce does not go below it.
        assertEquals("16", text(selector, R.id.curValueTv));
        bar.setProgress(5);
        // Progress 5 reads as 16 + 5 = 21. Enter returns that value as CurValue, together with the
        // TypeId and TagId passed in.
        selector.findViewById(R.id.enterBtn).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals(3, result.getIntExtra("TypeId", 0));
        assertEquals(7, result.getIntExtra("TagId", 0));
        assertEquals(21, result.getIntExtra("CurValue", 0));

        selector = Robolectric.buildActivity(System_Selector_Activity.class, intent).setup().get();
        // A second activity checks fl_cancel, which finishes with RESULT_CANCELED and sets no
        // result intent.
        selector.findViewById(R.id.fl_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
        assertNull(shadowOf(selector).getResultIntent());
    }
}
