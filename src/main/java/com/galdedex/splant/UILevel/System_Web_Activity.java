/*
 * Shows the page named by the intent's "url" extra in a WebView, with the "title" extra as its
 * header, and a loading dialog until the page is done. The first finished page's URL is kept as
 * homeUrl. The back button and the hardware back key go back in the web history until the current
 * URL is homeUrl, and then close the screen. The WebView is paused and resumed by reflection with
 * the activity. On destroy it is hidden, and it is destroyed later by a delayed handler message.
 */
package com.galdedex.splant.UILevel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.GenericControls.Dialog.LoadingDialog;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_Util;
import com.galdedex.splant.UILevel.gaiaa.Gaiaa_Base_Activity;

import java.lang.reflect.Method;

public class System_Web_Activity extends Gaiaa_Base_Activity implements
		OnClickListener {
	private WebView wv_webView;
	private Button btn_goBack;
	private TextView tv_close, tv_title;
	private LoadingDialog loadingDialog;
	/**
	 * Empty until the first onPageFinished; goBack compares the current URL against it.
	 */
	private String homeUrl = "";
	private WebChromeClient webChromeClient = new WebChromeClient() {

		// The dialog is dismissed at full progress here and also in onPageFinished, whichever
		// comes first.
		@Override
		public void onProgressChanged(WebView webView, int progress) {
			if ((progress == 100) && (loadingDialog != null))
				loadingDialog.dismiss();
		}
	};

	private WebViewClient webViewClient = new WebViewClient() {
		public void onPageFinished(WebView webView, String url) {
			if (loadingDialog != null)
				loadingDialog.dismiss();

			// The first page that finishes loading is remembered as the home page
			if (homeUrl.equals(""))
				homeUrl = url;
		}

		// Returning true stops the WebView from loading URLs that start with "intent" or "youku";
		// all other URLs go to the default handling.
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Block app-launching schemes
			if ((url.startsWith("intent")) || (url.startsWith("youku"))) {
				return true;
			}
			return super.shouldOverrideUrlLoading(webView, url);
		}
	};

	/**
	 * Set only when the reflective onPause call succeeded, so onResume resumes only a WebView that
	 * was paused.
	 */
	private boolean isOnPause = false;
	private Handler handler = new Handler() {
		// Runs after the zoom-controls timeout set in onDestroy; nulling the field makes the
		// lifecycle methods' null checks skip the destroyed view.
		public void handleMessage(Message msg) {
			wv_webView.destroy();
			wv_webView = null;
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_web_activity);
		System_Util.configLanguage(this);

		this.btn_goBack = ((Button) findViewById(R.id.btn_goBack));
		this.tv_title = ((TextView) findViewById(R.id.tv_title));
		this.tv_close = ((TextView) findViewById(R.id.tv_close));

		this.wv_webView = ((WebView) findViewById(R.id.wv_webView));
		// LOAD_NO_CACHE makes each load fetch from the network instead of the cache.
		wv_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		WebSettings webSettings = wv_webView.getSettings();
		// Plugins, JavaScript and DOM storage are turned on so pages that rely on them can run.
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		this.btn_goBack.setOnClickListener(this);
		this.tv_close.setOnClickListener(this);
		// An exception from showWebPage (no "url" extra) is logged, leaving an empty page.
		try {
			showWebPage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showWebPage() {
		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");

		// The web view and chrome clients are set and a load started only when the url is non-empty.
		if (!url.equals("")) {
			this.tv_title.setText(title);

			loadingDialog = LoadingDialog.createDialog(this);
			loadingDialog.show();

			this.wv_webView.setWebViewClient(webViewClient);
			this.wv_webView.setWebChromeClient(webChromeClient);
			this.wv_webView.loadUrl(url);
		}
	}

	protected void onPause() {
		super.onPause();

		try {
			if (wv_webView != null) {
				// WebView.onPause is looked up by name and invoked reflectively; any failure is
				// printed and isOnPause stays as it was.
				Method m = wv_webView.getClass().getMethod("onPause");
				m.invoke(wv_webView, new Object[0]);
				isOnPause = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_goBack:
			goBack();
			break;
		case R.id.tv_close:
			finish();
			break;
		default:
			break;
		}
	}

	private void goBack() {
		// If the current URL is the home page, back closes the screen; otherwise it steps back one
		// page. Before any page has finished, homeUrl is empty and does not match.
		String curUrl = wv_webView.getUrl();

		if (homeUrl.equals(curUrl))
			finish();
		else
			wv_webView.goBack();
	}

	protected void onResume() {
		super.onResume();

		try {
			// The flag is cleared after a resume even when the WebView has already been nulled.
			if (isOnPause) {
				if (wv_webView != null) {
					Method m = wv_webView.getClass().getMethod("onResume");
					m.invoke(wv_webView, new Object[0]);
				}

				isOnPause = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onDestroy() {
		super.onDestroy();

		if (wv_webView != null) {
			wv_webView.getSettings().setBuiltInZoomControls(true);
			wv_webView.setVisibility(View.GONE);

			// Destroy the web view only after the zoom controls have timed out
			long delayTime = ViewConfiguration.getZoomControlsTimeout();
			handler.sendEmptyMessageDelayed(0, delayTime);
		}

		isOnPause = false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed through goBack, so it follows the same home-page rule as the
		// on-screen button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			goBack();
		return false;
	}
}
