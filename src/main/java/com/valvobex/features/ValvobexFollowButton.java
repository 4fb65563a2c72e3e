/*
 * Compound button inflated from valvobex_follow_button, with a label and an optional user name.
 * setFollowing switches it between a pressed, gray "following" look and an unpressed, white
 * "follow" look. setInvite and setConnect reuse the same view as a social network button, taking
 * the label from a string resource and choosing the background by network name.
 */
package com.valvobex.features;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexFollowButton extends LinearLayout
{
    private LayoutInflater inflater;

    public ValvobexFollowButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.inflater = LayoutInflater.from(context);
        this.inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_follow_button"), this);
    }
    
    /**
     * Strings are read through getContext(), but text styles use the context passed in. true also
     * marks the view as pressed, and false clears that state.
     */
    public void setFollowing(Context context, boolean value)
    {
        TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowText"));
        TextView userView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowUserName"));

        if(value)
        {
            textView.setText(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_following_button")));
            textView.setTextAppearance(context, ValvobexResources.getResourceId("style/grayBoldShadowedText"));
            userView.setTextAppearance(context, ValvobexResources.getResourceId("style/grayShadowedText"));
            setPressed(true);
        }
        else
        {
            textView.setText(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_follow_button")));
            textView.setTextAppearance(context, ValvobexResources.getResourceId("style/whiteBoldShadowedText"));
            userView.setTextAppearance(context, ValvobexResources.getResourceId("style/whiteShadowedText"));
            setPressed(false);
        }
    }

    public void setUserName(String username)
    {
        TextView userView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowUserName"));

        // A null name hides the user name row with GONE, so it takes no space. Any other value,
        // including an empty string, shows it.
        if(username == null)
            userView.setVisibility(GONE);
        else
        {
            userView.setVisibility(VISIBLE);
            userView.setText(username);
        }
    }

    public void setInvite(Context context, String value)
    {
        setSocialNetworkButton(context, value, getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_invite_button")));
    }

    public void setConnect(Context context, String value)
    {
        setSocialNetworkButton(context, value, getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_connect_button")));
    }

    private void setSocialNetworkButton(Context context, String network, String text)
    {
        TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFollowText"));

        textView.setTextAppearance(context, ValvobexResources.getResourceId("style/whiteBoldShadowedText"));
        // Shadow with radius 1, offset 2 pixels upward, in black, applied after the text
        // appearance.
        textView.setShadowLayer(1, 0, -2, Color.rgb(0, 0, 0));
        textView.setText(text);

        View followLayout = findViewById(ValvobexResources.getResourceId("id/valvobexFollowLayout"));

        // network must not be null. Only "facebook" and "twitter" change the background, and any
        // other name keeps the inflated one.
        if (network.equals("facebook"))
        {
            followLayout.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_facebook_invite_button"));
        }
        else if (network.equals("twitter"))
        {
            followLayout.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_twitter_invite_button"));
        }

        // Setting a background drawable can replace the view's padding with the drawable's own
        // padding, so padding is reset to zero afterwards. This runs for every network, matched or
        // not.
        followLayout.setPadding(0, 0, 0, 0);
    }
}
