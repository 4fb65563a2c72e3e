package com.valvobex.banners.app;

import android.app.Activity;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

/**
 * Base view for the banners.
 */
public class ValvobexBannerView extends RelativeLayout {

	/**
	* the initial width is 720. If bigger - anyway will be 720
	*/
	private static final int MAX_WIDTH = 720;	
	
	/**
	 * This is the activity whose content view the banner attaches to and is removed from.
	 */
	protected Activity activity; //this is the activity associated with the banner.
	protected boolean isViewAdded;
	protected boolean isBannerDisplayed;
	/**
	 * The close and change tasks last posted, removed when the banner hides or shows again.
	 */
	protected Runnable closeTask;
	protected Runnable changeTask;

	public ValvobexBannerView(Activity activity) {
		super(activity);
		this.activity = activity;		
	}

	/**
	 * Changes banner application data, and shows the banner (means attach the view)
	 * according to the data.
	 */
	public void show() {
	}
	
	/**
	 * @return - is the banner being displayed
	 */
	public boolean isBannerDisplayed() {
		return isBannerDisplayed;
	}

	/**
	 * Hide the banner, according to the position. Animation + delete the View
	 */
	public void hide() {

		removeCallbacks(closeTask);
		removeCallbacks(changeTask);
		// The exit animation matches the entry side. Positions 3 and 4 share the centre animation.
		String animationName = null;
		if (ValvobexPreferences.instance.applicationData.bannerData.position == 1) {
			animationName = "anim/valvobex_banner_slide_out_to_top";
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 2) {
			animationName = "anim/valvobex_banner_slide_out_to_bottom";
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 3) {
			animationName = "anim/valvobex_banner_slide_out_center";
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 4) {
			animationName = "anim/valvobex_banner_slide_out_center";
		}
		
		//only if we have animation
		if (animationName != null) {
			Animation animation = AnimationUtils.loadAnimation(getContext(), ValvobexResources.getResourceId(animationName));
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {				
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {				
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removal is posted to the next message so the view is not detached while its
					// own animation callback is still running.
					new Handler().post(new Runnable() {
						public void run() {
							FrameLayout contentLayout = (FrameLayout)activity.findViewById(android.R.id.content);		
							contentLayout.removeView(ValvobexBannerView.this);
							// Clearing this lets a later placeBanner attach the view again.
							isViewAdded = false;
						}
					});
				}
			});
			
			// isBannerDisplayed is cleared right away, not when the animation ends, so pending
			// change tasks skip from this moment.
			startAnimation(animation);
		}
		
		//the view itself is removed when the animation ends
		isBannerDisplayed = false;
	}	
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  

		int measureSize = MeasureSpec.getSize(widthMeasureSpec);
		
        // The width is capped at 720 px and the parent's measure mode is kept. For example, an
        // exact 1080 becomes an exact 720, which the horizontal gravity then centres.
        if (MAX_WIDTH < measureSize) {
            int measureMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MAX_WIDTH, measureMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
