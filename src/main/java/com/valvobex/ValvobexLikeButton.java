/*
 * A compound view that shows a like count with an on or off like image and toggles the current
 * user's like when tapped. setLikeObject reads the stored liked state from preferences and starts
 * getLikes, which fetches the count through a fresh protocol wrapper and retries on error or
 * refusal. Taps go through the shared protocolWrapper field: its onDone flips isLike, saves it,
 * adjusts the count and redraws, while onError just redraws the unchanged state. During each
 * request the view is disabled with the spinner showing, which keeps a second tap from firing
 * while one is pending.
 */
package com.valvobex;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexLikeButton extends RelativeLayout {
	public enum ValvobexLikeObjectType
	{
		NONE,
		IMAGE,
		VIDEO,
		POST,
		TOPIC,
		COMMENT,
		OTHER,
	}
	protected Handler handler = new Handler();
	private String objectId;
	private LayoutInflater inflater;
    private int numLikes;
    private ValvobexLikeObjectType objectType;

    private String objectDesc;

	protected boolean isLike;
	/**
	 * Used by every tap; its callbacks change isLike and numLikes, so the toggle state is kept
	 * here rather than in the per-fetch wrapper made by getLikes.
	 */
	private ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
		
		@Override
		public void onError(String error) {
			// The state stays as it was, and the button is enabled again for another tap.
			displayLikes();
		}

		@Override
		public void onDone() {
			// onDone carries no result, so the new state comes from flipping the local flag, and
			// it is saved per object id.
			isLike = !isLike;
			ValvobexPreferences.instance.userInfo.setObjectLiked(objectId, isLike);
			if (isLike) numLikes++;
			else
			{
				numLikes--;
				// Clamp: with numLikes at 0, an unlike gives -1, which is reset to 0.
				if (numLikes < 0) numLikes = 0;
			}
			displayLikes();
		}
	});
	
	public ValvobexLikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(getContext());

    	ValvobexResources.instance.initResourceIds(getContext());
        inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_like_button"), this);  
        setOnClickListener(new OnClickListener() {
        	public void onClick(android.view.View arg0) 
        	{
        		// Disabled first so further taps are ignored until onDone or onError calls
        		// displayLikes.
        		setEnabled(false);
        		setProgressVisibility(true);
        		// objectType and objectDesc are null when the two-argument setLikeObject was used.
        		if (isLike) protocolWrapper.unlike(objectId);
        		else protocolWrapper.like(objectId, objectType, objectDesc);
            }
        });
	}
	
	/**
	 * Posts to the handler so callbacks can call it from any thread; it also refreshes the image
	 * because isLike may have changed.
	 */
	protected void displayLikes()
	{
        handler.post(new Runnable() {
			public void run() {
				updateLikeImage();
				((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"))).setText(numLikes+"");
				setEnabled(true);
				setProgressVisibility(false);
			}
        });
	}

	public void setLikeObject(Valvobex aValvobex, String objectId)
	{
		setLikeObject(aValvobex, objectId, null, null);
	}
	
	public void setLikeObject(Valvobex aValvobex, String objectId, ValvobexLikeObjectType objectType, String objectDesc)
	{
		this.objectId = objectId;
		this.objectType = objectType;
		this.objectDesc = objectDesc;
		// The initial liked state comes from local preferences, not from the server fetch.
		this.isLike = ValvobexPreferences.instance.userInfo.getObjectLiked(objectId);
		getLikes();
	}
	
	private void getLikes()
	{
		setEnabled(false);
		setProgressVisibility(true);
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			
			@Override
			public void onError(String error) {
				retry(3000);
			}

			@Override
			public void gotLikes(final ValvobexLikeObject likeObject) 
			{
                // numLikes is written inside the posted runnable, so it changes on the handler's
                // thread just before the redraw.
                handler.post(new Runnable() {
					public void run() {
						numLikes = likeObject.numLikes;
						displayLikes();
					}
                });
			}
		});
		if (!protocolWrapper.getLikes(objectId))
		{
			retry(1000);
		}
		// Runs at once, so the image shows the stored liked state while the count is still
		// loading.
		updateLikeImage();
	}

	private void updateLikeImage()
	{
		ImageView likeImage = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexLikeImage"));
		if (isLike) likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_on"));
		else likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_off"));
	}
	private void retry(int millis)
	{
		handler.postDelayed(new Runnable() {
			public void run() 
			{
				getLikes();
			}
		}, millis);
	}
	
	
	private void setProgressVisibility(boolean visible)
	{
		if (visible)
		{
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeProgress")).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeProgress")).setVisibility(View.GONE);
		}
	}
}
