/*
 * Lets the user pick the app's display language: either follow the system locale or choose one of
 * six fixed languages. onCreate reads the "languageConfig" preferences, checks the matching radio
 * button and applies that locale. Radio changes only update mLocale through selectLanguage.
 * Confirming saves mLocale's language code and the auto flag, sets Global.language to a numeric
 * code, posts a LanguageChange event and finishes, all only if the commit succeeds. Back finishes
 * without saving.
 */
package com.galdedex.splant.UILevel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galdedex.splant.Global;
import com.galdedex.splant.ModelLevel.event.LanguageChange;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Base_Activity;

import de.greenrobot.event.EventBus;

import java.util.Locale;

/**
 * @类         名：System_LanguageSelect_Activity.java
 * @类描述：	语言选择Activity
 * @包            名：com.galdedex.splant.UILevel
 */

public class System_LanguageSelect_Activity extends Gaiaa_Base_Activity
		implements View.OnClickListener {

	public final static String LANGUAGE_CHANGED = "languageChanged";

	private Button btn_goBack;
	private RadioGroup rdoGroup_selectLanguage;
	private RadioButton rdoBtn_auto;
	private RadioButton rdoBtn_simplified_chinese;
	private RadioButton rdoBtn_english;
	private RadioButton rdoBtn_italian;
	private RadioButton rdoBtn_french;
	private RadioButton rdoBtn_german;
	private RadioButton rdoBtn_japanese;

	private Button btn_enter;

	/**
	 * The chosen locale, set in onCreate and on every radio change, and applied and saved only by
	 * enterSelectLanguage.
	 */
	private Locale mLocale;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_languageselect_activity);
		// Applied here with the overload that takes no locale, then again once the stored choice
		// is resolved.
		System_Util.configLanguage(this);
		btn_goBack = (Button) findViewById(R.id.btn_goBack);
		rdoGroup_selectLanguage = (RadioGroup) findViewById(R.id.rdoGroup_selectLanguage);
		rdoBtn_auto = (RadioButton) findViewById(R.id.rdoBtn_auto);
		rdoBtn_simplified_chinese = (RadioButton) findViewById(R.id.rdoBtn_simplified_chinese);
		rdoBtn_english = (RadioButton) findViewById(R.id.rdoBtn_english);
		rdoBtn_italian = (RadioButton) findViewById(R.id.rdoBtn_italian);
		rdoBtn_french = (RadioButton) findViewById(R.id.rdoBtn_french);
		rdoBtn_german = (RadioButton) findViewById(R.id.rdoBtn_german);
		rdoBtn_japanese = (RadioButton) findViewById(R.id.rdoBtn_japanese);

		btn_enter = (Button) findViewById(R.id.btn_enter);

		// When nothing has been saved yet, language defaults to English and isAuto defaults to
		// true, so the first run follows the system locale.
		SharedPreferences preferences = getSharedPreferences("languageConfig", MODE_PRIVATE);
		String language = preferences.getString("language",  Locale.ENGLISH.getLanguage());
		boolean isAuto = preferences.getBoolean("isAuto", true);
		String simplifiedChineseStr = Locale.SIMPLIFIED_CHINESE.getLanguage();
		String englishStr = Locale.ENGLISH.getLanguage();
		String italianStr = Locale.ITALIAN.getLanguage();
		String frenchStr = Locale.FRENCH.getLanguage();
		String germanStr = Locale.GERMAN.getLanguage();
		String traditional_chineseStr = Locale.TRADITIONAL_CHINESE
				.getLanguage();
		String japanese = Locale.JAPANESE.getLanguage();
		if (isAuto) {
			mLocale = systemLocale();
			rdoBtn_auto.setChecked(true);
		} else {
			// A stored code matching none of the named buttons falls to English; for example "es"
			// checks the English button and uses en.
			mLocale = new Locale(language);
			if (language.equals(simplifiedChineseStr)) {
				rdoBtn_simplified_chinese.setChecked(true);
			} else if (language.equals(italianStr)) {
				rdoBtn_italian.setChecked(true);
			} else if (language.equals(frenchStr)) {
				rdoBtn_french.setChecked(true);
			} else if (language.equals(germanStr)) {
				rdoBtn_german.setChecked(true);
			} else if (language.equals(japanese)) {
				rdoBtn_japanese.setChecked(true);
			} else {
				mLocale = new Locale(englishStr);
				rdoBtn_english.setChecked(true);
			}
		}
		System_Util.configLanguage(this, mLocale);
		// Attached after the initial check, so restoring the saved choice does not run
		// selectLanguage.
		rdoGroup_selectLanguage
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						selectLanguage(checkedId);
					}
				});
		btn_enter.setOnClickListener(this);
		btn_goBack.setOnClickListener(this);
	}

	private Locale systemLocale() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		// The full system locale, country included, is kept only for Chinese, Italian, French and
		// German; any other language, Japanese included, becomes plain English. For example, ja_JP
		// gives en, while zh_TW stays zh_TW.
		if (!language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
				&& !language.equals(Locale.ITALIAN.getLanguage())
				&& !language.equals(Locale.FRENCH.getLanguage())
				&& !language.equals(Locale.GERMAN.getLanguage())) {
			locale = new Locale(Locale.ENGLISH.getLanguage());
		}
		return locale;
	}

	private void enterSelectLanguage() {
		System_Util.configLanguage(this, mLocale);
		SharedPreferences preferences = getSharedPreferences("languageConfig",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		String language = mLocale.getLanguage();
		editor.putString("language", language);
		// Saving the auto button's state makes the next start derive the locale from the system
		// again instead of from the stored code.
		editor.putBoolean("isAuto", rdoBtn_auto.isChecked());
		// If the commit fails, Global.language is left unchanged, no event is posted and the
		// screen stays open.
		if (editor.commit()) {
			// Language codes are compared, so a restored locale holding only "zh" is Chinese; a
			// followed system locale with the country TW is traditional Chinese.
			if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(language)
					&& !Locale.TRADITIONAL_CHINESE.getCountry().equals(mLocale.getCountry())) {
				Global.language = 1; // 简体中文
			} else if (Locale.ITALIAN.getLanguage().equals(language)) {
				Global.language = 3; // 意大利文
			} else if (Locale.FRENCH.getLanguage().equals(language)) {
				Global.language = 4; // 法文
			} else if (Locale.GERMAN.getLanguage().equals(language)) {
				Global.language = 5; // 德文
			} else if (Locale.TRADITIONAL_CHINESE.getLanguage().equals(language)) {
				Global.language = 6; // 繁体中文
			} else if (Locale.JAPANESE.getLanguage().equals(language)) {
				Global.language = 7; // 日语
			} else {
				Global.language = 2; // 英语
			}
			// Posted after Global.language is updated, so subscribers on the default EventBus read
			// the new code.
			EventBus.getDefault().post(new LanguageChange());
			finish();
		}

	}

	private void selectLanguage(int checkedId) {
		switch (checkedId) {
		case R.id.rdoBtn_simplified_chinese:
			mLocale = Locale.SIMPLIFIED_CHINESE;
			break;
		case R.id.rdoBtn_english:
			mLocale = Locale.ENGLISH;
			break;
		case R.id.rdoBtn_italian:
			mLocale = Locale.ITALIAN;
			break;
		case R.id.rdoBtn_french:
			mLocale = Locale.FRENCH;
			break;
		case R.id.rdoBtn_german:
			mLocale = Locale.GERMAN;
			break;
		case R.id.rdoBtn_japanese:
			mLocale = Locale.JAPANESE;
			break;
		default:
			// The auto button follows the system locale, as on a start in auto mode.
			mLocale = systemLocale();
			break;
		}
		// Debug trace of the language code now held in mLocale.
		Log.d("TAG2", "selectLanguage: "+mLocale.getLanguage());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_enter:
			enterSelectLanguage();
			break;
		case R.id.btn_goBack:
			finish();
			break;
		default:
			break;
		}
	}

}
