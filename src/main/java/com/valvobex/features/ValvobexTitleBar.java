/*
 * Custom title bar inflated from valvobex_title_bar, with a background in the leading color, a
 * close button, an icon, a title text and a badge. Each setter finds its child view by resource
 * name when called. Apart from the views themselves, the class keeps no state.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexTitleBar extends RelativeLayout
{
    private LayoutInflater inflater;

    public ValvobexTitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.inflater = LayoutInflater.from(context);
	    this.inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_title_bar"), this);

        View bkg = findViewById(ValvobexResources.getResourceId("id/valvobexTitleHomeBg"));
        bkg.setBackgroundColor(ValvobexDisplayUtils.getLeadingColor());
	}
	
	public void setCloseButton(final Activity activity)
	{
		OnClickListener onClick = new OnClickListener() 
		{			 
			@Override
			public void onClick(View v) 
			{
                // Closes the panel through ValvobexController for the activity given to
                // setCloseButton.
                ValvobexController.closePanel(activity);
			}
		};

		findViewById(ValvobexResources.getResourceId("id/valvobexTitleLeftClose")).setOnClickListener(onClick);

		// getIcon returns a resource name, which is resolved to an id here and set on the
		// valvobexIcon view.
		String iconStr = ValvobexDisplayUtils.getIcon();
        ImageView icon = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexIcon"));
        icon.setImageResource(ValvobexResources.getResourceId(iconStr));
	}
	
	public void setTitle(String title)
	{
        TextView titleTxt = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexTitleText"));
		titleTxt.setText(title);
	}

    public void setIconAnimation(boolean animate)
    {
        if (animate)
        {
            // The pulse plays on valvobexTitleIcon, which is a different view from the
            // valvobexIcon set by setCloseButton. Passing false stops the animation.
            Animation pulse = AnimationUtils.loadAnimation(getContext(), ValvobexResources.getResourceId("anim/valvobex_pulse"));
            ImageView iconView = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
            iconView.startAnimation(pulse);
        }
        else
        {
            ImageView iconView = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
            iconView.clearAnimation();
        }
    }
    
    public void setBadge(Integer badge){
		
		TextView activationBadge = (TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexActivationBadge"));

		// null and 0 hide the badge. Any other value, negative ones included, is shown as gray
		// text with a white shadow 2 pixels below.
		if (badge == null || badge == 0) {
			// no badge to show.
			activationBadge.setVisibility(View.GONE);
		} else {

			activationBadge.setVisibility(View.VISIBLE);

			String badgeStr = getBadgeString(badge);
			activationBadge.setText(badgeStr);
			activationBadge.setTextColor(Color.rgb(102, 102, 102));
			activationBadge.setShadowLayer(1, 0, 2, Color.rgb(255, 255, 255));			
		}
		
	}
    
    public static String getBadgeString(Integer badge){
		String badgeStr;
		
		// Values above 10 collapse to "10+": 11 gives "10+", 10 gives "10" and 3 gives "3". badge
		// must not be null, because it is unboxed here.
		if(badge>10){
			badgeStr = "10+";
		}else{
			badgeStr = badge + "";
		}
		
		return badgeStr;
		
	}
}
