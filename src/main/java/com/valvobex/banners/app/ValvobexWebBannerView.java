package com.valvobex.banners.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexUtils;

/**
 * This banner shows the ad as a web page. The view is attached only after that page has finished
 * loading.
 */
public class ValvobexWebBannerView extends ValvobexBannerView {

	private long closeInterval;
	private long changeInterval;
	
	public ValvobexWebBannerView(Activity activity) {
		
		super(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_web_banner"), this);
		
		findViewById(ValvobexResources.getResourceId("id/valvobexAppClose")).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				hide();
			}
		});
	}
	
	/**
	 * 1. turn on:
	 * 2. set close task
	 * 3. set the first view
	 * 4. set change task
	 */
	public void show() {
		
		//1. turn on
		if (!ValvobexPreferences.instance.applicationData.bannerEnabled || ValvobexPreferences.instance.applicationData.bannerData == null) {
			// When banners are off or have no data, nothing is loaded or scheduled.
			return;
		}
		
		//2.close task
		this.closeInterval = (long)(ValvobexPreferences.instance.applicationData.bannerData.closeInterval * 1000);
		// The settings are read as seconds and converted to milliseconds for postDelayed, and
		// truncated. A value of 0 disables that timer.
		this.changeInterval = (long)(ValvobexPreferences.instance.applicationData.bannerData.changeInterval * 1000);
		// The tasks of an earlier show are dropped first.
		removeCallbacks(closeTask);
		removeCallbacks(changeTask);
		if (this.closeInterval != 0) {
			postDelayed(closeTask = new Runnable() {
				
				@Override
				public void run() {
					hide();
				}
			}, closeInterval);
		}
		
		//3.view
		setChangeTask();
		// The view is attached later, from onPageFinished. Until then, isBannerDisplayed is true
		// even though nothing is visible.
		setBannerData();
		
		//4. set display=true
		isBannerDisplayed = true;
	}
	
	/**
	 * set the task which will change the content of the view
	 */
	private void setChangeTask() {
		//only if close is 0 or bigger then change, and change != 0
		if (((this.closeInterval == 0) || (this.changeInterval < this.closeInterval)) && (this.changeInterval != 0)) {
			postDelayed(changeTask = new Runnable() {
				
				@Override
				public void run() {
					if (isBannerDisplayed) {
						changeBanner();
					}
				}
			}, changeInterval);
		}
	}
	
	protected void changeBanner() {
		
		
		// Each rotation reloads the ad page in the same WebView. The isViewAdded guard keeps the
		// repeated onPageFinished calls from adding the view twice.
		setBannerData();
		
		//again
		setChangeTask();
	}
	
	/**
	 * set the data from the ad
	 */
	private void setBannerData() {
		
		String url = ValvobexAppAdsUtils.getApplovinUrl(null, "html");
		
		WebView webView = (WebView)findViewById(ValvobexResources.getResourceId("id/valvobexAppImage"));
		// The settings and both clients are set again on every rotation, replacing the previous
		// ones.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient()
        {
           // Any navigation started from the page counts as an ad click: the banner is hidden, the
           // click is tracked, and the URL is handed to the discovery activity.
           public boolean shouldOverrideUrlLoading(WebView view, String urlClick)
           {
        	   if (urlClick == null) {
        		   // A null URL is blocked without tracking a click.
        		   return true;
        	   }
        	   
        	   //hide the banner
        	   hide();
        	   
        	   //track
        	   ValvobexAppAdsUtils.clickWeb(2);
        	   
        	   Intent intent = new Intent(activity, ValvobexAppDiscoveryActivity.class);
        	   intent.putExtra("clickUrl", urlClick);
        	   activity.startActivity(intent);
        	   
               // Returning true stops the WebView from loading the clicked URL itself.
               return true;
           }
           
           public void onPageFinished(WebView view, String loadUrl)
           {
        	   if (loadUrl == null) {
        		   return;
        	   }
        	   // The view is attached only when the page that finished is on the ad server's host.
        	   // Other finished loads leave it unattached.
        	   Uri adServer = Uri.parse(ValvobexConstants.getNativeAdAddress());
        	   if (loadUrl.startsWith(adServer.getScheme() + "://" + adServer.getAuthority())) {
        		   //add the view to activity
        		   placeBanner();
        	   }
           }
        });
		
		// The impression is recorded before the page loads, once per rotation, whether or not the
		// page is ever attached.
		ValvobexAppAdsUtils.impressWeb(2);
		webView.loadUrl(url);
	}
	
	/**
	 * Adds the view to the current activity. According to the position, set view size, margins and gravity
	 * 
	 */
	private void placeBanner() {
		
		// onPageFinished can fire on every reload, so the view is attached at most once until hide
		// removes it, and not at all once hidden.
		if (isViewAdded || !isBannerDisplayed) {
			return;
		}
		
		if (ValvobexPreferences.instance.applicationData == null || ValvobexPreferences.instance.applicationData.bannerData == null) {
			return;
		}
		
		//get layout to add the view to
		FrameLayout contentLayout = (FrameLayout)activity.findViewById(android.R.id.content);		
		
		int gravity = Gravity.CENTER_HORIZONTAL;
		String anim = null;
		
		//get the layouts
		View viewTotal = findViewById(ValvobexResources.getResourceId("id/valvobexAppTotal"));
		//this is to handle initial layout
		ViewGroup.LayoutParams paramsHeight = viewTotal.getLayoutParams();
		
		int position = ValvobexPreferences.instance.applicationData.bannerData.position; 
		
		if (position == 1) {
			paramsHeight.height = ValvobexUtils.dpToPx(50, getContext());
			//animation and position
			gravity |= Gravity.TOP;
			anim = "anim/valvobex_banner_slide_in_from_top";
		}
		else if (position == 2) {
			paramsHeight.height = ValvobexUtils.dpToPx(50, getContext());
			//animation and position
			gravity |= Gravity.BOTTOM;
			anim = "anim/valvobex_banner_slide_in_from_bottom";
		}
		else if (position == 3) {
			paramsHeight.height = ValvobexUtils.dpToPx(50, getContext());
			//anim and position
			gravity |= Gravity.CENTER_VERTICAL;
			anim = "anim/valvobex_banner_slide_in_center";
		}
		else if (position == 4) {
			// Position 4 stretches the content to the full available height and uses the centre
			// animation.
			paramsHeight.height = LayoutParams.MATCH_PARENT;
			//anim and position
			gravity |= Gravity.CENTER_VERTICAL;
			anim = "anim/valvobex_banner_slide_in_center";
		}
		else {
			return;
		}
		
		viewTotal.setLayoutParams(paramsHeight);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity);
		
		// The flag is set before addView, so any placeBanner call made while the view is being
		// attached returns early.
		isViewAdded = true;
		contentLayout.addView(this, params);
		
		//now we can start our animation
		if (anim != null) {
			Animation animation = AnimationUtils.loadAnimation(getContext(), ValvobexResources.getResourceId(anim));
			startAnimation(animation);
		}
	}

}
