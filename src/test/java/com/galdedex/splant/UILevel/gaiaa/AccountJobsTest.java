/*
 * Drives the start, guide, sign-in, registration, recovery and password-change screens through
 * AppDriver against app.server, first as whole successful runs and then through each form's
 * refusals. Each test gets a fresh driver with Global.token, loginType and isLogined reset. prefs
 * points at the User preferences, which the welcome screen reads to choose between guide, login
 * and main, so tests write isFirstIn, userId, token and isLogioned there before launching.
 * Accounts are created by posting straight to the server's API, and requests are checked by
 * finding their lines in app.server.log.
 */
package com.galdedex.splant.UILevel.gaiaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdedex.splant.AppDriver;
import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.User;
import com.galdedex.splant.R;
import com.galdedex.splant.UILevel.System_Web_Activity;
import com.google.gson.Gson;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, guide and account jobs run through the screens against the stand-in server, then the
 * input checks and refusals those jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * This device id is posted with addDevice, and the main screen's device list must start with
     * it.
     */
    private static final String DEVICE = "6701A2B3C4D5E6F70000ACCF23A1B301";

    private AppDriver app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        app = new AppDriver(null);
        Global.token = "";
        Global.loginType = 0;
        Global.isLogined = false;
        // The app writes the saved session, login type, remembered credentials and guide flag to
        // this file, and the tests read them back after each run.
        prefs = app.app.getSharedPreferences("User", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        app.close();
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void savedSessionOpensMainWithTheUsersDevices() throws IOException {
        api("userRegister", "number=ann@example.com&password=secret1&userName=Ann");
        api("addDevice", "devicesId=" + DEVICE + "&userId=1");
        prefs.edit().putInt("userId", 1).putString("token", "t1").putBoolean("isLogioned", true).commit();
        // With isLogioned, userId and token saved, the welcome screen goes straight to main and
        // loads the user and the device list.
        startAgain();
        await(Gaiaa_Main_Activity.class);
        assertEquals("Ann", Global.user.getNickname());
        // The list has two entries: the added device first, then one whose devid is "0", which
        // this test did not add.
        assertEquals(2, Global.deviceList.size());
        assertEquals(DEVICE, Global.deviceList.get(0).getDevicesid());
        assertEquals("0", Global.deviceList.get(1).getDevid());
    }

    @Test
    public void firstStartShowsTheGuideWhoseButtonOpensLogin() {
        app.launch(Gaiaa_Welcome_Activity.class);
        await(Gaiaa_Guide_Activity.class);
        // isFirstIn is already false once the guide shows, so the next start skips it.
        assertFalse(prefs.getBoolean("isFirstIn", true));
        ViewPager pager = app.view(R.id.viewpager);
        LinearLayout dots = app.view(R.id.ll_dots);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        app.pump(100);
        // Only the dot at the current page index is enabled, so after moving to page 2 the first
        // dot is off.
        assertTrue(dots.getChildAt(2).isEnabled());
        assertFalse(dots.getChildAt(0).isEnabled());
        Activity guide = app.current();
        app.click(R.id.btn_start);
        await(Gaiaa_Login_Activity.class);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void weChatSignInOpensMainAndSavesTheSession() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // A package under this name counts as installed. Without it the button only toasts
        // authorize_fail and shows no dialog, as a later test checks.
        shadowOf(app.app.getPackageManager()).installPackage(weChat);
        startAgain();
        await(Gaiaa_Login_Activity.class);
        app.click(R.id.imgBtn_wechatLogin);
        // The 200 ms pump lets the authorize dialog appear before its positive button is pressed.
        app.pump(200);
        ((AlertDialog) app.lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(Gaiaa_Main_Activity.class);
        // Accepting leads to an OauthLogin request with type=1, and the login type, flag, user id
        // and token are saved to prefs.
        assertTrue(request("OauthLogin").contains("type=1"));
        assertEquals(1, prefs.getInt("loginType", 0));
        assertTrue(prefs.getBoolean("isLogioned", false));
        assertEquals(Global.user.getUserid(), prefs.getInt("userId", 0));
        assertEquals(Global.token, prefs.getString("token", null));
    }

    @Test
    public void accountLoginOpensMainAndClosesTheChooser() throws IOException {
        api("userRegister", "number=ann@example.com&password=secret1&userName=Ann");
        startAgain();
        await(Gaiaa_Login_Activity.class);
        // The login chooser is kept so the test can check that it finishes once main shows.
        Activity chooser = app.current();
        app.click(R.id.imgBtn_sPlantLogin);
        await(Gaiaa_sPlantLogin_Activity.class);
        app.type(R.id.edt_telphone, "ann@example.com");
        app.type(R.id.edt_psw, "secret1");
        app.click(R.id.btn_enter);
        await(Gaiaa_Main_Activity.class);
        assertTrue(chooser.isFinishing());
        // With remember ticked by default, the account and password are both saved, with loginType
        // 0.
        assertEquals("ann@example.com", prefs.getString("account", null));
        assertEquals("secret1", prefs.getString("password", null));
        assertEquals(0, prefs.getInt("loginType", -1));
        assertTrue(prefs.getBoolean("isLogioned", false));
    }

    @Test
    public void phoneRegistrationLeadsToLoginWithTheAccount() throws IOException {
        startAgain();
        await(Gaiaa_Login_Activity.class);
        app.click(R.id.btn_register);
        await(Gaiaa_Register0_Activity.class);
        app.type(R.id.edt_account, "13800000001");
        app.click(R.id.btn_next);
        await(Gaiaa_Register1_Activity.class);
        // The number typed on the first step carries over into the code screen.
        assertEquals("13800000001", text(R.id.tv_telphone));
        app.type(R.id.edt_verCode, app.lastCode());
        app.type(R.id.edt_nickName, "Ann");
        app.type(R.id.edt_psw, "secret1");
        app.click(R.id.btn_finishRegister);
        await(Gaiaa_sPlantLogin_Activity.class);
        assertEquals("13800000001", text(R.id.edt_telphone));
        // Signing in through the API confirms that the new account exists with the chosen
        // password.
        assertTrue(api("UsersLogin", "account=13800000001&password=secret1").contains("\"succeed\":1"));
    }

    @Test
    public void phoneRecoveryResetsThePasswordWhichCanThenBeChanged() throws IOException {
        phoneAccount("13800000001");
        startAgain();
        await(Gaiaa_Login_Activity.class);
        app.click(R.id.imgBtn_sPlantLogin);
        await(Gaiaa_sPlantLogin_Activity.class);
        app.type(R.id.edt_telphone, "13800000001");
        // phoneAccount set the password to secret1. A different one is typed before tapping
        // forget, and the recovery screens follow.
        app.type(R.id.edt_psw, "forgotten");
        app.click(R.id.tv_forgetPsw);
        await(Gaiaa_FindPsw0_Activity.class);
        app.click(R.id.btn_ok);
        await(Gaiaa_FindPsw_Activity.class);
        assertEquals("13800000001", text(R.id.edt_telphone));
        app.click(R.id.tv_sendVerCode);
        // The recovery code is logged with type 2, unlike the type=1 used when registering, and
        // the wait allows up to 10 s.
        assertTrue(app.waitUntil(() -> logged("(type 2)"), 10000));
        app.type(R.id.edt_verCode, app.lastCode());
        app.type(R.id.edt_psw, "newpass1");
        app.click(R.id.btn_enter);
        await(Gaiaa_sPlantLogin_Activity.class);
        // The login form comes back with the password field cleared.
        assertEquals("", text(R.id.edt_psw));
        app.type(R.id.edt_psw, "newpass1");
        app.click(R.id.btn_enter);
        await(Gaiaa_Main_Activity.class);
        app.click(R.id.rdoBtn_me);
        app.click(R.id.rl_updatePsw);
        await(Gaiaa_UpdatePsw_Activity.class);
        app.type(R.id.edt_oldPsw, "newpass1");
        app.type(R.id.edt_newPsw, "secret2");
        app.type(R.id.edt_newPsw2, "secret2");
        app.click(R.id.btn_enter);
        await(Gaiaa_Main_Activity.class);
        // Changing the password returns to main with the gaiaa_updatepsw_txt10 toast, and the API
        // then accepts only the new password.
        assertEquals(app.app.getString(R.string.gaiaa_updatepsw_txt10), app.lastToast());
        assertTrue(api("UsersLogin", "account=13800000001&password=secret2").contains("\"succeed\":1"));
    }

    // ------------------------------------------------------------------ checks and refusals

    @Test
    public void welcomeWithoutAKnownSessionOpensLogin() {
        // isLogioned alone, without userId or token, sends the start to login without a
        // UsersPersonalInfo request. With the unknown userId 99 the request is made, and its
        // refusal toasts login_failure.
        prefs.edit().putBoolean("isLogioned", true).commit();
        startAgain();
        await(Gaiaa_Login_Activity.class);
        assertFalse(logged("UsersPersonalInfo"));
        prefs.edit().putInt("userId", 99).putString("token", "gone").commit();
        app.launch(Gaiaa_Welcome_Activity.class);
        awaitToast(app.app.getString(R.string.gaiaa_login_failure));
        await(Gaiaa_Login_Activity.class);
        assertTrue(logged("UsersPersonalInfo"));
    }

    @Test
    public void signInStandInErrorAndCancelGiveTheirToasts() {
        startAgain();
        await(Gaiaa_Login_Activity.class);
        app.click(R.id.imgBtn_wechatLogin);
        // Without the package installed, the WeChat button toasts authorize_fail and shows no
        // dialog.
        assertEquals(app.app.getString(R.string.gaiaa_login_authorize_fail), app.lastToast());
        assertNull(app.lastDialog());
        app.click(R.id.imgBtn_weiboLogin);
        app.pump(200);
        Dialog authorize = app.lastDialog();
        ((AlertDialog) authorize).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitToast(app.app.getString(R.string.gaiaa_login_authorize_cancel));
        assertFalse(authorize.isShowing());
        assertFalse(logged("OauthLogin"));
        assertTrue(app.current() instanceof Gaiaa_Login_Activity);
    }

    @Test
    public void loginFormRefusesEmptyFieldsAndAWrongPassword() throws IOException {
        api("userRegister", "number=ann@example.com&password=secret1&userName=Ann");
        app.launch(Gaiaa_sPlantLogin_Activity.class);
        // An empty account is refused with txt1, then an empty password with txt6, and neither
        // reaches the server. A wrong password is refused by the server.
        app.click(R.id.btn_enter);
        assertEquals(app.app.getString(R.string.gaiaa_splantlogin_txt1), app.lastToast());
        app.type(R.id.edt_telphone, "ann@example.com");
        app.click(R.id.btn_enter);
        assertEquals(app.app.getString(R.string.gaiaa_splantlogin_txt6), app.lastToast());
        assertFalse(logged("UsersLogin"));
        app.type(R.id.edt_psw, "wrong11");
        app.click(R.id.btn_enter);
        awaitToast("The password is wrong");
        // unticked "remember": signs in, the password is not kept
        app.click(R.id.chk_rePsw);
        app.type(R.id.edt_psw, "secret1");
        app.click(R.id.btn_enter);
        await(Gaiaa_Main_Activity.class);
        // With remember unticked, rePsw is stored as false and no password is kept.
        assertFalse(prefs.getBoolean("rePsw", true));
        assertNull(prefs.getString("password", null));
    }

    @Test
    public void registrationRefusesBadInput() {
        app.launch(Gaiaa_Register0_Activity.class);
        // "abc" is refused locally with txt15, and no checkAccount request is sent.
        app.type(R.id.edt_account, "abc");
        app.click(R.id.btn_next);
        assertEquals(app.app.getString(R.string.gaiaa_register_txt15), app.lastToast());
        assertFalse(logged("checkAccount"));
        app.type(R.id.edt_account, "13800000001");
        app.click(R.id.btn_next);
        await(Gaiaa_Register1_Activity.class);
        // The finish checks run in a fixed order: an empty code gives txt17, a 33-character
        // nickname txt13, a missing password txt19, and "abc" txt7, all without a userRegister
        // request. A wrong code passes these checks and is refused only by the server.
        app.click(R.id.btn_finishRegister);
        assertEquals(app.app.getString(R.string.gaiaa_register_txt17), app.lastToast());
        app.type(R.id.edt_verCode, app.lastCode() + "1");
        app.type(R.id.edt_nickName, "123456789012345678901234567890123");
        app.click(R.id.btn_finishRegister);
        assertEquals(app.app.getString(R.string.gaiaa_register_txt13), app.lastToast());
        app.type(R.id.edt_nickName, "Ann");
        app.click(R.id.btn_finishRegister);
        assertEquals(app.app.getString(R.string.gaiaa_register_txt19), app.lastToast());
        app.type(R.id.edt_psw, "abc");
        app.click(R.id.btn_finishRegister);
        assertEquals(app.app.getString(R.string.gaiaa_register_txt7), app.lastToast());
        assertFalse(logged("userRegister"));
        app.type(R.id.edt_psw, "secret1");
        app.click(R.id.btn_finishRegister);
        awaitToast("The verification code is wrong");
        assertTrue(app.current() instanceof Gaiaa_Register1_Activity);
    }

    @Test
    public void registrationByEmailAgreementAndAnAccountAlreadyRegistered() {
        app.launch(Gaiaa_Register0_Activity.class);
        app.click(R.id.tv_agreement);
        await(System_Web_Activity.class);
        // The agreement link opens the web screen on the server's agreement page, and back returns
        // to the first step.
        assertEquals(app.server.getBaseUrl() + "/Home/Agreement/index.html",
                app.current().getIntent().getStringExtra("url"));
        app.current().onBackPressed();
        await(Gaiaa_Register0_Activity.class);
        app.type(R.id.edt_account, "ann@example.com");
        app.click(R.id.btn_next);
        // An e-mail account goes to the e-mail form, which asks for no code.
        await(Gaiaa_Register2_Activity.class);
        assertEquals("ann@example.com", text(R.id.tv_email));
        app.type(R.id.edt_nickName, "Ann");
        app.type(R.id.edt_psw, "secret1");
        app.click(R.id.btn_finishRegister);
        await(Gaiaa_sPlantLogin_Activity.class);
        // Success shows txt11 and opens login with the e-mail filled in.
        assertEquals(app.app.getString(R.string.gaiaa_register_txt11), app.lastToast());
        assertEquals("ann@example.com", text(R.id.edt_telphone));
        app.launch(Gaiaa_Register0_Activity.class);
        app.type(R.id.edt_account, "ann@example.com");
        app.click(R.id.btn_next);
        // Registering the same e-mail again is caught at the first step with txt14, and login
        // opens with the address filled in.
        awaitToast(app.app.getString(R.string.gaiaa_register_txt14));
        await(Gaiaa_sPlantLogin_Activity.class);
        assertEquals("ann@example.com", text(R.id.edt_telphone));
    }

    @Test
    public void recoveryRefusesUnknownAccountsAndWrongCodesAndMailsAReset() throws IOException {
        api("userRegister", "number=ann@example.com&password=secret1&userName=Ann");
        phoneAccount("13800000001");
        app.launch(Gaiaa_sPlantLogin_Activity.class);
        app.type(R.id.edt_psw, "secret1");
        app.click(R.id.tv_forgetPsw);
        await(Gaiaa_FindPsw0_Activity.class);
        app.click(R.id.btn_ok);
        // An empty account is refused with updatepsw_txt18. The server refuses the unknown number
        // with findpsw_txt19. For the e-mail account it logs a reset mail, and the screen returns
        // to login with the password cleared.
        assertEquals(app.app.getString(R.string.gaiaa_updatepsw_txt18), app.lastToast());
        app.type(R.id.edt_account, "13900000000");
        app.click(R.id.btn_ok);
        awaitToast(app.app.getString(R.string.gaiaa_findpsw_txt19));
        app.type(R.id.edt_account, "ann@example.com");
        app.click(R.id.btn_ok);
        awaitToast(app.app.getString(R.string.gaiaa_findpsw_txt13));
        await(Gaiaa_sPlantLogin_Activity.class);
        assertEquals("", text(R.id.edt_psw));
        assertTrue(logged("password reset e-mail to ann@example.com"));
        Intent phone = new Intent(app.app, Gaiaa_FindPsw_Activity.class).putExtra("account", "13800000001");
        // The activity is launched directly with the account extra to reach the code form.
        app.launch(Gaiaa_FindPsw_Activity.class, phone);
        app.type(R.id.edt_psw, "newpass1");
        app.click(R.id.btn_enter);
        // A missing code gives txt17 before any request, while the wrong code 12345 is refused by
        // the server.
        assertEquals(app.app.getString(R.string.gaiaa_findpsw_txt17), app.lastToast());
        app.type(R.id.edt_verCode, "12345");
        app.click(R.id.btn_enter);
        awaitToast("The verification code is wrong");
    }

    @Test
    public void changePasswordRefusesAMismatchAndAWrongOldPassword() throws IOException {
        api("userRegister", "number=ann@example.com&password=secret1&userName=Ann");
        // This test skips sign-in, so Global.user is set by hand with only its userid filled.
        Global.user = new Gson().fromJson("{\"userid\":1}", User.class);
        app.launch(Gaiaa_UpdatePsw_Activity.class);
        app.type(R.id.edt_oldPsw, "secret1");
        app.type(R.id.edt_newPsw, "abc");
        app.click(R.id.btn_enter);
        // A new password of "abc" is refused with txt16 and a mismatched confirmation with txt9,
        // both before any UsersChangePWD request. A wrong old password is then refused by the
        // server.
        assertEquals(app.app.getString(R.string.gaiaa_updatepsw_txt16), app.lastToast());
        app.type(R.id.edt_newPsw, "secret2");
        app.type(R.id.edt_newPsw2, "secret3");
        app.click(R.id.btn_enter);
        assertEquals(app.app.getString(R.string.gaiaa_updatepsw_txt9), app.lastToast());
        assertFalse(logged("UsersChangePWD"));
        app.type(R.id.edt_oldPsw, "wrong11");
        app.type(R.id.edt_newPsw2, "secret2");
        app.click(R.id.btn_enter);
        awaitToast("The old password is wrong");
        assertTrue(app.current() instanceof Gaiaa_UpdatePsw_Activity);
    }

    // ------------------------------------------------------------------ helpers

    /** A start after the guide has been seen. */
    private void startAgain() {
        // Clearing isFirstIn makes the welcome screen skip the guide.
        prefs.edit().putBoolean("isFirstIn", false).commit();
        app.launch(Gaiaa_Welcome_Activity.class);
    }

    private void await(Class<? extends Activity> screen) {
        // The wait allows 10000 ms, and a timeout fails with the screen's simple name.
        assertTrue(screen.getSimpleName(), app.waitUntil(() -> screen.isInstance(app.current()), 10000));
    }

    private void awaitToast(String text) {
        // The wait's result is ignored. The assert that follows then reports the last toast seen
        // if the text never came.
        app.waitUntil(() -> text.equals(app.lastToast()), 10000);
        assertEquals(text, app.lastToast());
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private boolean logged(String part) {
        return request(part) != null;
    }

    /** The first server log line containing part, or null. */
    private String request(String part) {
        // The log is scanned under its own lock, and the first line that contains part is
        // returned; logged() only tests that result for null.
        synchronized (app.server.log) {
            for (String line : app.server.log) {
                if (line.contains(part)) {
                    return line;
                }
            }
        }
        return null;
    }

    /** Registers number with the password secret1 through the server's code step. */
    private void phoneAccount(String number) throws IOException {
        api("sendVerifyCode", "number=" + number + "&type=1");
        // The second post reads app.lastCode() right after the first has asked for a type=1 code,
        // so the account gets password secret1.
        api("userRegister", "number=" + number + "&password=secret1&userName=Bob&code=" + app.lastCode());
    }

    /** Posts form to the stand-in server's API name and returns its answer. */
    private String api(String name, String form) throws IOException {
        // The reply's text is the server's answer, which callers search for "succeed":1.
        return app.post(name, form).toString();
    }
}
