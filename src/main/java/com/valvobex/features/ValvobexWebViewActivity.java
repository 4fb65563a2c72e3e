/*
 * Builds its layout in code: a vertical layout with the title bar on top and, below it, a frame
 * that fills the remaining height. The frame holds the WebView with a centred spinner over it. The
 * WebViewClient shows the spinner while each page loads and hides it when the page finishes. It
 * also loads every followed link itself. A missing or empty url leaves the page blank with the
 * spinner hidden.
 */
package com.valvobex.features;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.valvobex.general.ValvobexResources;

/**
 * Shows the page at the "url" extra under a title bar with the "title" extra, such as the privacy
 * policy or the terms of use. Links followed on the page stay in this screen.
 */
public class ValvobexWebViewActivity extends ValvobexFeatureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built in code: a title bar above the page, with a spinner over the page while it loads.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ValvobexTitleBar titleBar = new ValvobexTitleBar(this, null);
		titleBar.setId(ValvobexResources.getResourceId("id/valvobexTitleBar"));
		layout.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		FrameLayout pageLayout = new FrameLayout(this);
		WebView webView = new WebView(this);
		pageLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		final ProgressBar progress = new ProgressBar(this);
		pageLayout.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// A height of 0 with weight 1 makes the page frame take whatever height the title bar
		// leaves.
		layout.addView(pageLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		// Called after setContentView, once the title bar is part of the view tree.
		initTitleBar(null, getIntent().getStringExtra("title"));

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});

		String url = getIntent().getStringExtra("url");
		if (url == null || url.equals("")) {
			// The application data has no such page.
			progress.setVisibility(View.GONE);
			// Returns before loadUrl, so the WebView shows nothing and the client callbacks never
			// run.
			return;
		}
		webView.loadUrl(url);
	}
}
