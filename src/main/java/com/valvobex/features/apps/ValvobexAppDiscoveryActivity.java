/*
 * Covers the WebView with an opaque loading panel that holds the icon and a spinner, and hides the
 * panel when a page finishes loading. Every link goes through openOutside. http and https load in
 * place, and anything else starts an ACTION_VIEW activity and closes this screen. The initial
 * clickUrl goes through the same check, so a direct store link never reaches the WebView. A
 * missing or empty clickUrl closes the screen before any view is built.
 */
package com.valvobex.features.apps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexLogger;

/**
 * The in-app discovery screen for an app ad. It opens the "clickUrl" extra in a WebView and,
 * until the first page has loaded, covers it with the app's icon (the "iconUrl" extra, when
 * given) and a spinner. Web pages stay inside this screen; a link with any other scheme, such as
 * a store link, is handed to the app that handles it, and this screen closes.
 */
public class ValvobexAppDiscoveryActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String clickUrl = getIntent().getStringExtra("clickUrl");
		if (clickUrl == null || clickUrl.equals("")) {
			finish();
			// Returning here leaves webView null, which onBackPressed checks for.
			return;
		}

		FrameLayout layout = new FrameLayout(this);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final LinearLayout loading = new LinearLayout(this);
		loading.setOrientation(LinearLayout.VERTICAL);
		loading.setGravity(Gravity.CENTER);
		// Opaque, so the page stays hidden until it has loaded.
		loading.setBackgroundColor(0xFFFFFFFF);
		final ImageView iconView = new ImageView(this);
		loading.addView(iconView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		loading.addView(new ProgressBar(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		final String iconUrl = getIntent().getStringExtra("iconUrl");
		if (iconUrl != null && !iconUrl.equals("")) {
			// When the icon is not yet available, the listener asks again on the UI thread once
			// the fetch is done. That second call passes no listener, so it cannot repeat itself.
			ValvobexDisplayUtils.getImage(iconUrl, iconView, new ValvobexImageRepositoryListener() {
				@Override
				public void onImageFetched() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ValvobexDisplayUtils.getImage(iconUrl, iconView, null);
						}
					});
				}
			});
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openOutside(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every page, and hiding the panel again once it is gone changes
				// nothing.
				loading.setVisibility(View.GONE);
			}
		});

		// Checked before any load, so a clickUrl that is not a web page opens its app and this
		// activity finishes without loading anything.
		if (!openOutside(clickUrl)) {
			webView.loadUrl(clickUrl);
		}
	}

	/**
	 * Returns false for a web page, which the WebView loads. Any other link goes to the app that
	 * handles it and closes this screen.
	 */
	private boolean openOutside(String url) {
		// A url with no scheme gives null here; null matches neither check and is sent to
		// ACTION_VIEW.
		String scheme = Uri.parse(url).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			return false;
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// When no app can open the link, the failure is logged and the screen still closes.
			ValvobexLogger.e("No app can open " + url, e);
		}
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		// webView is null when onCreate returned early for a missing clickUrl.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
