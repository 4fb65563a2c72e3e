package com.valvobex.banners.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUtils;

import java.text.DecimalFormat;

/**
 * Our banner view
 *
 */
public class ValvobexAppBannerView extends ValvobexBannerView {

	private ValvobexAppAd appAd;
	
	private long closeInterval;
	private long changeInterval;
	
	private ImageView icon;
	
	public ValvobexAppBannerView(Activity activity) {
		super(activity);
		
		this.activity = activity;
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		// The layout is inflated with this view as its root, so every findViewById below searches
		// the banner's own children.
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_app_banner"), this);
		
		//init the view
		setOnClickListener(new OnClickListener() {
			
			// A tap anywhere on the banner counts as a click on the current ad and hides it. The
			// close button below only hides the banner and tracks no click.
			@Override
			public void onClick(View v) {
				//track
				ValvobexAppAdsUtils.click(ValvobexAppBannerView.this.activity, appAd, 2);
				//hide
				hide();
			}
		});
		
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
			// When banners are off or have no data, nothing is attached or scheduled and
			// isBannerDisplayed keeps its previous value.
			return;
		}
		
		//get the app with banner ad
		appAd = ValvobexAppAdsController.instance.getAppAdForBanner();
		if (appAd == null) {
			ValvobexLogger.e("No ready ad to display");
			// With no ad ready, the view is never attached and no timers are posted.
			return;
		}
		
		//add the view to activity
		placeBanner();
		if (!isViewAdded) {
			// A position it cannot place leaves the view unattached, and nothing is shown or
			// scheduled.
			return;
		}
		
		//2.close task
		this.closeInterval = (long)(ValvobexPreferences.instance.applicationData.bannerData.closeInterval * 1000);
		// postDelayed takes milliseconds, so the settings are read as seconds and truncated. For
		// example, 2.5 becomes 2500 ms. A value of 0 disables that timer.
		this.changeInterval = (long)(ValvobexPreferences.instance.applicationData.bannerData.changeInterval * 1000);
		// The auto-close runs once, however many rotations have happened by then. The tasks of an
		// earlier show are dropped first.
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
		// setChangeTask only posts a timer, so calling it before the first data is filled in does
		// not change what appears first.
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
			// Each change re-posts itself at the same interval. With close at 10 s and change at 4
			// s, changes fire at 4 s and 8 s, and the one at 12 s sees isBannerDisplayed false and
			// does nothing.
			postDelayed(changeTask = new Runnable() {
				
				@Override
				public void run() {
					// Once hidden, a pending change neither updates the view nor schedules another
					// change, so the rotation chain ends.
					if (isBannerDisplayed) {
						changeBanner();
					}
				}
			}, changeInterval);
		}
	}
	
	protected void changeBanner() {
		
		//get another app ad
		appAd = ValvobexAppAdsController.instance.getAppAdForBanner();
		if (appAd == null) {
			// When no further ad is ready, no new change task is posted, so rotation stops.
			return;
		}
		
		setBannerData();
		
		//again
		setChangeTask();
	}
	
	/**
	 * set the data from the ad
	 */
	private void setBannerData() {
		//app name
		TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppName"));
		// This runs on the first show and on every rotation, so each call ends by recording a new
		// impression for the ad just shown.
		textView.setText(appAd.name);
		//description
		textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppDescription"));
		textView.setText(appAd.description);
		//installs
		if (appAd.installs > 0) {
			// Digits are grouped in threes using the default locale's separator. For example,
			// 1234567 shows as "1,234,567+".
			DecimalFormat formatter = new DecimalFormat("###,###,###,###");
			String formattedInstalls = formatter.format(appAd.installs);
			if (formattedInstalls != null) {
				findViewById(ValvobexResources.getResourceId("id/valvobexAppInstalls")).setVisibility(View.VISIBLE);
				textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppInstallsText"));
				textView.setText(formattedInstalls + "+");
			}
		}
		else {
			// A zero or negative install count hides the whole installs row.
			findViewById(ValvobexResources.getResourceId("id/valvobexAppInstalls")).setVisibility(View.GONE);
		}
		//stars
		LinearLayout ratingLayout = (LinearLayout)findViewById(ValvobexResources.getResourceId("id/valvobexAppRating"));
		ValvobexAppAdsUtils.setRating(ratingLayout, appAd, true);
		//price
		String actualPrice = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_free_app_price"));
		// Free apps show the localized free-price string, and paid apps show the ad's own price
		// text.
		if (!appAd.isFree) {
			actualPrice = appAd.price;
		}
		textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppPrice"));
		textView.setText(actualPrice);
		//change the color?
		if (ValvobexPreferences.instance.applicationData.leadingColor != -1L) {
			// A leadingColor of -1 is treated as unset, and then the name keeps the color from the
			// layout.
			int leadingColor = ValvobexDisplayUtils.getLeadingColor();
			textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppName"));
			textView.setTextColor(leadingColor);
		}
		//icon
		icon = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexAppIcon"));
		// If the icon still has to be fetched, the listener requests it again with no listener
		// once it arrives. That call is posted to the UI thread because views may only be changed
		// there.
		ValvobexDisplayUtils.getImage(appAd.icon, icon, new ValvobexImageRepositoryListener() {
			
			@Override
			public void onImageFetched() {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ValvobexDisplayUtils.getImage(appAd.icon, icon, null);						
					}
				});
			}
		});
		
		//track impression
		ValvobexAppAdsUtils.impress(appAd, 2);
	}
	
	/**
	 * Adds the view to the current activity. According to the position, set view size, margins and gravity
	 * 
	 */
	private void placeBanner() {
		
		//get layout to add the view to
		FrameLayout contentLayout = (FrameLayout)activity.findViewById(android.R.id.content);
		
		// The banner is always centred horizontally. The position setting adds the vertical
		// gravity.
		int gravity = Gravity.CENTER_HORIZONTAL;
		String anim = null;
		
		//get the layouts
		View viewBg = findViewById(ValvobexResources.getResourceId("id/valvobexAppBg"));
		View viewLayout = findViewById(ValvobexResources.getResourceId("id/valvobexAppLayout"));
		View viewTotal = findViewById(ValvobexResources.getResourceId("id/valvobexAppTotal"));
		//this is to handle initial layout
		LayoutParams paramsBg = (LayoutParams)viewBg.getLayoutParams();
		LayoutParams paramsLayout= (LayoutParams)viewLayout.getLayoutParams();
		ViewGroup.LayoutParams paramsHeight = viewTotal.getLayoutParams();
		
		int position = ValvobexPreferences.instance.applicationData.bannerData.position; 
		
		int bottom = 0;
		int top = 0;
		int left = 0;
		int right = 0;
		
		if (position == 1) {
			paramsHeight.height = ValvobexUtils.dpToPx(70, getContext());
			// The negative margins let the background extend past the view's sides and outer edge.
			// The inner layout is then inset on the opposite edge to clear the background's curve.
			bottom = -ValvobexUtils.dpToPx(9, getContext());
			top = -ValvobexUtils.dpToPx(8, getContext());
			//set bottom from curve
			int deltaBottom = ValvobexUtils.dpToPx(10, getContext());
			left = bottom;
			right = bottom;
			paramsBg.setMargins(left, top, right, 0);
			paramsLayout.setMargins(0, 0, 0, deltaBottom);
			//animation and position
			gravity |= Gravity.TOP;
			anim = "anim/valvobex_banner_slide_in_from_top";
		}
		else if (position == 2) {
			// Position 2 mirrors position 1 for the bottom: the background overflows downward and
			// the content is inset from the top.
			paramsHeight.height = ValvobexUtils.dpToPx(70, getContext());
			bottom = -ValvobexUtils.dpToPx(9, getContext());
			top = -ValvobexUtils.dpToPx(10, getContext());
			//set top from curve
			int deltaTop = ValvobexUtils.dpToPx(8, getContext());
			left = bottom;
			right = bottom;
			paramsBg.setMargins(left, 0, right, top);
			paramsLayout.setMargins(0, deltaTop, 0, 0);
			//animation and position
			gravity |= Gravity.BOTTOM;
			anim = "anim/valvobex_banner_slide_in_from_bottom";
		}
		else if (position == 3) {
			bottom = -ValvobexUtils.dpToPx(9, getContext());
			//set margins from curve
			int deltaBottom = ValvobexUtils.dpToPx(10, getContext());
			int deltaTop = ValvobexUtils.dpToPx(8, getContext());
			paramsBg.setMargins(bottom, 0, bottom, 0);
			paramsLayout.setMargins(0, deltaTop, 0, deltaBottom);
			//anim and position
			paramsHeight.height = ValvobexUtils.dpToPx(80, getContext());
			gravity |= Gravity.CENTER_VERTICAL;
			anim = "anim/valvobex_banner_slide_in_center";
		}
		else {
			// Any other position leaves the view unattached and plays no entry animation.
			return;
		}
		
		viewTotal.setLayoutParams(paramsHeight);
		viewBg.setLayoutParams(paramsBg);
		viewLayout.setLayoutParams(paramsLayout);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity);
		
		// The view is added as the last child of the content FrameLayout, so it is drawn above the
		// activity's own views. A view still attached, or still in its exit animation, is not
		// added again.
		if (!isViewAdded) {
			isViewAdded = true;
			contentLayout.addView(this, params);
		}
		
		//now we can start our animation
		if (anim != null) {
			Animation animation = AnimationUtils.loadAnimation(getContext(), ValvobexResources.getResourceId(anim));
			startAnimation(animation);
		}
	}

}
