/*
 * Stateless static wrappers around Android services and the clock, each taking the Context,
 * Activity or view it needs. The two configLanguage methods work as a pair: the one without a
 * Locale reads the saved choice and passes it to the one that updates the resources. That update
 * affects only resources looked up afterwards.
 */
package com.galdedex.splant.SystemDefinedLevel.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * System helpers: storage, language, version, time, browser and soft keyboard.
 */
public class System_Util {

    /**
     * @return true if the external storage (SD card) is mounted.
     */
    public static boolean ExistSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return the free space of the external storage, in MB.
     */
    public static long getSDFreeSize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The product of available blocks and block size is a long before the division, which
        // rounds down: 50000 blocks of 4096 bytes give 195 MB.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / (1024 * 1024);
    }

    /**
     * @return the language code ("zh", "en", ...) of the locale context's resources use.
     */
    public static String getUsedLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Applies the language stored by the language screen (SharedPreferences "languageConfig":
     * "isAuto", "language"); in auto mode, or when nothing is stored, the system locale.
     */
    public static void configLanguage(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("languageConfig", Context.MODE_PRIVATE);
        Locale locale;
        // isAuto defaults to true, so with no saved preferences the system locale wins; a stored
        // choice without a language falls back to English.
        if (preferences.getBoolean("isAuto", true)) {
            locale = Locale.getDefault();
        } else {
            locale = new Locale(preferences.getString("language", Locale.ENGLISH.getLanguage()));
        }
        configLanguage(activity, locale);
    }

    /**
     * Makes activity's resources use locale.
     */
    public static void configLanguage(Activity activity, Locale locale) {
        Resources resources = activity.getResources();
        // A copy of the current configuration keeps every other setting and leaves the resources'
        // own object untouched until updateConfiguration applies it.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * @return the app's version name, "" if unknown.
     */
    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * @return the app's version code, 0 if unknown.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * NameNotFoundException becomes null, which getVersion and getVersionCode turn into "" and 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the time 24 hours before now, in ms since the epoch (compared with stored
     * System.currentTimeMillis() values).
     */
    public static long get24Time() {
        // 24 * 60 * 60 * 1000L is 86,400,000 ms; the L makes the product and the subtraction long.
        return System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
    }

    /**
     * @return the current time formatted with pattern, e.g. "yyyy-MM-dd".
     */
    public static String getSystemCurrentTime(String pattern) {
        // A new SimpleDateFormat per call means no formatter is shared between threads; an invalid
        // pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * Opens url in the browser.
     */
    public static void openUrlBrowser(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, such as the
        // application context; with no app to handle the URI, startActivity throws
        // ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Hides the soft keyboard shown for editText.
     */
    public static void hideInput(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Focuses editText and shows the soft keyboard when activity's window appears.
     */
    public static void showSoftInputFromWindow(Activity activity, EditText editText) {
        requestFocus(editText);
        // This soft input mode shows the keyboard when the window receives input focus, so it acts
        // later, not at the moment of the call.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Focuses editText and shows the soft keyboard for it.
     */
    public static void showSoftInputFromWindow(EditText editText) {
        requestFocus(editText);
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without marking the request as the user's explicit
        // one.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private static void requestFocus(EditText editText) {
        editText.setFocusable(true);
        // In touch mode requestFocus fails unless the view is focusable in touch mode, so both
        // flags are set first.
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }
}
