/*
 * Builds a standalone panel row from the same layout the adapter uses, showing the given icon and
 * text with the badge hidden at first. setBadge and setSpecialBadge both format the count through
 * getBadgeString. setSpecialBadge also applies the second badge style, and setBadge never sets a
 * style back. Click listeners are attached to the inner item layout rather than to this view, and
 * eventId is only stored for callers.
 */
package com.valvobex.panel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexPanelItem extends RelativeLayout
{
	/**
	 * Kept for callers through the getter and setter. Nothing in this class reads it.
	 */
	private String eventId;

	public ValvobexPanelItem(Context context, String text, int iconResId )
	{
		super( context );
		
		LayoutInflater inflater = LayoutInflater.from( context );
		inflater.inflate( ValvobexResources.getResourceId( "layout/valvobex_panel_item" ), this );
		
		ImageView imageView = (ImageView) findViewById( ValvobexResources.getResourceId( "id/valvobexPanelItemIcon" ) );
		imageView.setImageResource( iconResId );
		
		TextView textView = (TextView) findViewById( ValvobexResources.getResourceId( "id/valvobexPanelItemText" ) );
		textView.setText( text );
		
		// A null number hides the badge, so every new item starts without one.
		setBadge( null, true );
	}
	
	public void setBadge( Integer number, boolean showPlusSign )
	{
		TextView badgeView = (TextView) findViewById( ValvobexResources.getResourceId( "id/valvobexPanelItemBadge" ) );
		if ( number == null )
		{
			badgeView.setVisibility( View.GONE );
		}
		else
		{
			String badgeText = getBadgeString( number, showPlusSign );
			badgeView.setVisibility( View.VISIBLE );
			badgeView.setText( badgeText + "" );
		}
	}
	
	private String getBadgeString( Integer badgeNumber, boolean showPlusSign )
	{
		String badgeText;
		// When showPlusSign is false, the full number is shown. For example, 25 shows "10+" with
		// the flag on and "25" with it off.
		if ( showPlusSign && badgeNumber > 10 )
		{
			badgeText = "10+";
		}
		else
		{
			badgeText = badgeNumber + "";
		}
		return badgeText;
	}
	
	public void setSpecialBadge( Integer number, boolean showPlusSign )
	{
		TextView badgeView = (TextView) findViewById( ValvobexResources.getResourceId( "id/valvobexPanelItemBadge" ) );
		if ( number == null )
		{
			badgeView.setVisibility( View.GONE );
		}
		else
		{
			String badgeText = getBadgeString( number, showPlusSign );
			badgeView.setVisibility( View.VISIBLE );
			badgeView.setText( badgeText + "" );
		}
		
		// The special style is applied even when number is null and the badge is hidden.
		badgeView.setBackgroundResource( ValvobexResources.getResourceId( "drawable/valvobex_badge_2" ) );
		badgeView.setPadding( 0, 0, 0, 0 );
		badgeView.setTextColor( Color.rgb( 102, 102, 102 ) );
		badgeView.setShadowLayer( 1, 0, 2, Color.rgb( 255, 255, 255 ) );
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener)
	{
		// Clicks are routed to the inner item layout, so the listener goes to that child and never
		// to this RelativeLayout.
		findViewById( ValvobexResources.getResourceId( "id/valvobexPanelItemLayout" ) ).setOnClickListener( onClickListener );
	}

	public void setEventId(String eventId)
	{
		this.eventId = eventId;
	}

	public String getEventId()
	{
		return eventId;
	}
}
