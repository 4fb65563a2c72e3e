/*
 * A compound view that shows the comment count for an image or video and opens that object's
 * comment topic when tapped. setCommentObject stores the object details and starts getData, which
 * disables the view, shows the progress indicator and asks a protocol wrapper for chatroom data.
 * An error, a refused request or a zero topic id schedules getData again on the shared handler. A
 * nonzero topic id stores the count and ends in displayComments, which re-enables the view; the
 * click listener then launches the topic screen with that id.
 */
package com.valvobex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.chatroom.ValvobexTopicActivity;
import com.valvobex.general.ValvobexResources;

public class ValvobexCommentButton extends RelativeLayout {
	public enum ValvobexCommentObjectType
	{
		IMAGE,
		VIDEO,
	}
	/**
	 * Created with no Looper argument, so it posts to the thread that constructed the view,
	 * normally the UI thread; every retry and display update goes through it.
	 */
	protected Handler handler = new Handler();
	private String objectId;
	private LayoutInflater inflater;
	/**
	 * Zero means no topic yet: getData keeps retrying until the server reports a nonzero id, and a
	 * tap opens the topic with this value.
	 */
	protected int topicId;
	private Valvobex valvobex;
	private ValvobexCommentObjectType objectType;
	private String title;
	private String text;
	private int numComments;
	
	public ValvobexCommentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(getContext());
        
    	ValvobexResources.instance.initResourceIds(getContext());
        // The layout is found by name through ValvobexResources, so initResourceIds has to run
        // first.
        inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_comment_button"), this);  
        setOnClickListener(new OnClickListener() {
        	public void onClick(android.view.View arg0) 
        	{
        		// Taps do nothing until setCommentObject has supplied a Valvobex instance and that
        		// instance has an activity.
        		if (valvobex == null) return;
        		Activity activity = valvobex.getActivity();
        		if (activity == null) return;

        		Intent i = new Intent(activity, ValvobexTopicActivity.class);
        		i.putExtra("topicId", topicId);
        		i.putExtra("isClean", true);
        		activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
            }
        });
	}
	
	/**
	 * Posts to the handler rather than touching views directly, so it can be called from the
	 * listener callbacks.
	 */
	public void displayComments()
	{
        handler.post(new Runnable() {
			public void run() {
				((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"))).setText(numComments+"");
				setEnabled(true);
				setProgressVisibility(false);
			}
        });
	}

	public void setCommentObject(Valvobex aValvobex, String objectId, ValvobexCommentObjectType objectType, String title)
	{
		this.objectId = objectId;
		this.objectType = objectType;
		this.title = title;
		// The object id is also sent as the text of the chatroom request.
		this.text = objectId;
		this.valvobex = aValvobex;
		getData();
	}
	
	private void getData()
	{
		setEnabled(false);
		setProgressVisibility(true);
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			
			@Override
			public void onError(String error) {
				retry(3000);
			}

			@Override
			public void gotChatroomData(int aTopicId, int nComments) {
				topicId = aTopicId;
				// A zero id is handled like an error and retried after 3000 ms; there is no retry
				// limit.
				if (topicId == 0) retry(3000);
				else {
					numComments = nComments;
	                handler.post(new Runnable() {
						public void run() {
							displayComments();
						}
		            });
				}
			}
		});
		// A false return means the request was not started, so a shorter 1000 ms retry is
		// scheduled.
		if (!protocolWrapper.getChatroomData(objectId, objectType, title, text))
		{
			retry(1000);
		}
	}
	
	private void retry(int millis)
	{
		handler.postDelayed(new Runnable() {
			public void run() 
			{
				getData();
			}
		}, millis);
	}
	
	
	/**
	 * Swaps the count and the spinner: true hides the number and shows progress, false does the
	 * reverse.
	 */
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
	/**
	 * Stores the values without redrawing; the count appears only after displayComments runs.
	 */
	public void setData(int aTopicId, int nComments) {
		topicId = aTopicId;
		numComments = nComments;
		
	}
	/**
	 * Leaves the spinner showing and the view disabled until displayComments is called.
	 */
	public void disable() {
		setEnabled(false);
		setProgressVisibility(true);
		
	}
}
