/*
 * Row view inflated from valvobex_list_item, holding two text lines, a count badge, an optional
 * connect button and an image slot. Each setter looks up its child view by resource name when
 * called and only changes visibility, text or images, so the setters can be called in any order.
 * The connect button starts a login flow whose result returns to the activity passed to
 * setConnectButton.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexImageUtils;

/**
 * List row whose image slot is either a plain ImageView or a ValvobexAppImage. setIsAppImage keeps
 * exactly one of them visible.
 */
public class ValvobexListItem extends LinearLayout
{
    private LayoutInflater inflater;

    /**
     * Last value given to setIsAppImage, and read only there.
     */
    private boolean isAppImage = false;
    	
	public ValvobexListItem(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.inflater = LayoutInflater.from(context);
	    this.inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_list_item"), this);
	}

	public void setText1(String text)
	{
		TextView t = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoListItemText1"));
		t.setText(text);
	}

	public void setText2(String text)
	{
		TextView t = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoListItemText2"));

        // Visibility is forced on every call, so any argument, even null, makes the second line
        // show.
        t.setVisibility(VISIBLE);
		t.setText(text);
	}
    public void setBadge(final int num)
    {
        TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexBadge"));

        // Zero hides the badge. Any other value, negative ones included, is shown in full, with no
        // 10+ cap like the title bar's.
        if(num == 0)
            textView.setVisibility(GONE);
        else
        {
            textView.setVisibility(VISIBLE);
            textView.setText(num + "");
        }
    }

    public void setConnectButton(final Activity activity, final String network)
    {
        ValvobexFollowButton button = (ValvobexFollowButton)findViewById(ValvobexResources.getResourceId("id/valvobexFollow"));

        if(network == null)
            button.setVisibility(GONE);
        else
        {
            button.setVisibility(VISIBLE);
            button.setConnect(getContext(), network);

            button.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the profile bridge in login mode for this network, with replaceDetails
                    // passed as false.
                    Intent intent = new Intent(activity, ValvobexProfileBridge.class);
                    intent.putExtra("network", network);
                    intent.putExtra("action", "login");
                    intent.putExtra("replaceDetails", false);
                    // The result returns to the given activity under VALVOBEX_CONNECT_REQUEST_CODE.
                    activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
                }
            });
        }
    }

    public void setIsAppImage(boolean value)
    {
        isAppImage = value;

        ValvobexAppImage appImageView = (ValvobexAppImage)findViewById(ValvobexResources.getResourceId("id/valvobexListItemAppImage"));
        View imageView = findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));

        if(isAppImage)
        {
            appImageView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            // The app image background is applied again each time the app image is switched on.
            appImageView.setImageBackground();
        }
        else
        {
            appImageView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
    }

	public void setImage(int resourceId, boolean useEffects)
	{
		ImageView image = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
		
		if(useEffects)
		{
	    	// With effects, the resource is decoded to a bitmap and its corners are rounded with
	    	// radius 5 before display. Without effects, the resource is set directly.
	    	Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceId);

	    	int radius = 5;
	    	
	    	bmp = ValvobexImageUtils.getRoundedCornerBitmap(bmp, radius);

	    	image.setImageBitmap(bmp);
		}
		else
			image.setImageResource(resourceId);
	}
	
	public void setOnClickListener(OnClickListener listener)
	{
		// Attaches the listener to the inner layout instead of to this view, so clicks on the row
		// are taken by that layout.
		View layout = findViewById(ValvobexResources.getResourceId("id/valvobexListItemLayout"));        
		layout.setOnClickListener(listener); 
	}

    public void setAppImage(ValvobexImageRepositoryListener listener)
    {
        // Loads the image into the app image view whether or not setIsAppImage(true) has made it
        // visible.
        ValvobexAppImage view = (ValvobexAppImage)findViewById(ValvobexResources.getResourceId("id/valvobexListItemAppImage"));
        view.setImage(listener);
    }
}
