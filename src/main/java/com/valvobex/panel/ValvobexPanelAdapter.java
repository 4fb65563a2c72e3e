/*
 * Supplies the panel list with one row per entry in applicationData.enabledFeatures. Every row is
 * inflated from one layout that holds both a normal feature row and a horizontal strip of app ads.
 * getView takes the row's ViewHolder from the view tag, then branches on feature.custom or
 * feature.id to set the title, the icon and the badge. Built-in titles come from getFeatureTitle,
 * and badge counts come from the feed, inbox, chatroom and friends controllers. The "apps" branch
 * fills the strip from ValvobexAppAdsController.instance.appAds. When scrolling stops, the strip's
 * listener stores the offset in xAppAdScroll, and the panel can then read it through
 * getAppAdScrollX.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexHorizontalScrollView;

public class ValvobexPanelAdapter extends BaseAdapter
{
	/**
	 * Kept as a field and reassigned on every getView, so it always holds the holder of the row
	 * bound last. The apps strip's scroll listener keeps its own row's holder instead.
	 */
	private ViewHolder viewHolder;
	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * Horizontal offset of the apps strip the last time it stopped scrolling. It stays 0 until
	 * that happens.
	 */
	protected int xAppAdScroll;
	/**
	 * Notified through appAdsScrollEnded whenever the apps strip stops scrolling.
	 */
	private ValvobexPanel panel;

	public ValvobexPanelAdapter( ValvobexPanel panel, Activity activity )
	{
		this.inflater = LayoutInflater.from( activity );
		ValvobexDisplayUtils.getUpdateListListener( activity, this );
		
		this.activity = activity;
		this.panel = panel;
	}
	
	@Override
	public int getCount()
	{
		// A null applicationData gives a list with no rows.
		if ( ValvobexPreferences.instance.applicationData != null )
		{
			return ValvobexPreferences.instance.applicationData.enabledFeatures.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Rows are identified only by position: getItem returns null and getItemId returns 0 for
		// every row.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// A fresh view gets its ViewHolder built once and stored as its tag. A recycled view gets
		// its holder back from the tag. Both paths reassign the viewHolder field.
		if ( convertView == null )
		{
			convertView = inflater.inflate( ValvobexResources.getResourceId( "layout/valvobex_panel_item" ), null );
			
			viewHolder = new ViewHolder();
			viewHolder.childView = (ViewGroup) convertView.findViewById( ValvobexResources.getResourceId( "id/valvobexPanelFeatureParent" ) );
			viewHolder.appsParent = (ViewGroup) convertView.findViewById( ValvobexResources.getResourceId( "id/valvobexPanelAppsParent" ) );
			viewHolder.appsName = (TextView) convertView.findViewById( ValvobexResources.getResourceId( "id/valvobexPanelAppsName" ) );
			viewHolder.appsScroll = (ValvobexHorizontalScrollView) convertView.findViewById( ValvobexResources.getResourceId( "id/valvobexPanelApps" ) );
			viewHolder.appsLayout = (ViewGroup) convertView.findViewById( ValvobexResources.getResourceId( "id/valvobexPanelAppsLayout" ) );
			viewHolder.itemText = (TextView) convertView.findViewById( ValvobexResources.getResourceId( "id/valvobexPanelItemText" ) );
			viewHolder.iconImage = (ImageView) convertView.findViewById( ValvobexResources.getResourceId( "id/valvobexPanelItemIcon" ) );
			viewHolder.badgeView = (TextView) convertView.findViewById( ValvobexResources.getResourceId( "id/valvobexPanelItemBadge" ) );
			
			convertView.setTag( viewHolder );
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A position beyond the current feature list returns the view without binding it.
		if ( position >= ValvobexPreferences.instance.applicationData.enabledFeatures.size() )
		{
			return convertView;
		}
		
		ValvobexApplicationData.ValvobexFeature feature = ValvobexPreferences.instance.applicationData.enabledFeatures.get( position );
		
		String itemText = null;
		String badgeText = null;
		// Set only by the inbox branch. It selects the second badge style in the styling block
		// after the branches.
		boolean specialBadge = false;
		int iconResId = 0;

		// Each bind starts as a normal feature row with the apps strip hidden, and only the "apps"
		// branch reverses this. Without the reset, a recycled apps row would keep showing the
		// strip.
		viewHolder.childView.setVisibility( View.VISIBLE );
		viewHolder.appsParent.setVisibility( View.GONE );
		
		if ( feature.custom ) // custom feature
		{
			String name = feature.name;
			// With overrideStrings, a custom feature can take its title from a host string named
			// after its id. For example, id "news" looks up "string/valvobex_text_news_tab_title".
			// getIdentifier returns 0 when that string is absent, and feature.name is kept.
			if ( ValvobexPreferences.instance.applicationData.overrideStrings )
			{
				// With overrideStrings on, a custom feature can take its title from a host string
				// named after its id. For example, id "news" looks up
				// "string/valvobex_text_news_tab_title". When no such string exists, getIdentifier
				// returns 0 and feature.name is kept.
				int resId = activity.getResources().getIdentifier( String.format( "string/valvobex_text_%s_tab_title", feature.id ), null, activity.getPackageName() );
				if ( resId != 0 )
				{
					name = activity.getString( resId );
				}
			}
			itemText = name;
			badgeText = null;
			iconResId = ValvobexDisplayUtils.getIconFromName( feature.icon );
			 
			viewHolder.itemText.setText( itemText );
			viewHolder.iconImage.setImageResource( iconResId );
			
			// hide the badgeNumber
			viewHolder.badgeView.setVisibility( View.GONE );
		}
		else if ( feature.id != null && feature.id.equals( "feed" ) )
		{
			itemText = getFeatureTitle( "string/valvobex_text_activity_tab_title", feature.name );
			iconResId = ValvobexResources.getResourceId( "drawable/valvobex_activity_icon" );
			
			viewHolder.itemText.setText( itemText );
			viewHolder.iconImage.setImageResource( iconResId );
			
			// Feed badge: a count of 0 hides it, and any other count is capped by getBadgeString.
			// For example, 3 shows "3" and 12 shows "10+".
			int badgeNumber = ValvobexFeedController.instance.getNewMessagesNumber();
			if ( badgeNumber == 0 )
			{
				viewHolder.badgeView.setVisibility( View.GONE );
			}
			else
			{
				badgeText = getBadgeString( badgeNumber );
				viewHolder.badgeView.setVisibility( View.VISIBLE );
				viewHolder.badgeView.setText( badgeText + "" );
			}
		}
		else if ( feature.id != null && feature.id.equals( "inbox" ) ) 
		{
			itemText = getFeatureTitle( "string/valvobex_text_messages_tab_title", feature.name );
			iconResId = ValvobexResources.getResourceId( "drawable/valvobex_messages_icon" );
			specialBadge = true;
			
			viewHolder.itemText.setText( itemText );
			viewHolder.iconImage.setImageResource( iconResId );
			
			// The inbox badge counts new chats and uses the special badge style.
			int badgeNumber = ValvobexInboxController.instance.getNewChatsNumber();
			if ( badgeNumber == 0 )
			{
				viewHolder.badgeView.setVisibility( View.GONE );
			}
			else
			{
				badgeText = getBadgeString( badgeNumber );
				viewHolder.badgeView.setVisibility( View.VISIBLE );
				viewHolder.badgeView.setText( badgeText + "" );
			}
		}
		else if ( feature.id != null && feature.id.equals( "blog" ) )
		{
			itemText = getFeatureTitle( "string/valvobex_text_blog_tab_title", feature.name );
			iconResId = ValvobexResources.getResourceId( "drawable/valvobex_blog_icon" );
			 
			viewHolder.itemText.setText( itemText );
			viewHolder.iconImage.setImageResource( iconResId );
			
			// The blog badge uses the chatroom controller's count of new topics.
			int badgeNumber = ValvobexChatroomController.instance.getNewTopicsNumber();
			if ( badgeNumber == 0 )
			{
				viewHolder.badgeView.setVisibility( View.GONE );
			}
			else
			{
				badgeText = getBadgeString( badgeNumber );
				viewHolder.badgeView.setVisibility( View.VISIBLE );
				viewHolder.badgeView.setText( badgeText + "" );
			}
		}
		else if ( feature.id != null && feature.id.equals( "invite" ) )
		{
			itemText = getFeatureTitle( "string/valvobex_text_find_and_invite_friends_tab_title", feature.name );
			iconResId = ValvobexResources.getResourceId( "drawable/valvobex_invite_icon" );
			
			viewHolder.itemText.setText( itemText );
			viewHolder.iconImage.setImageResource( iconResId );
			
			// The invite badge shows the number of unfollowed users.
			int badgeNumber = ValvobexFriendsController.instance.getUnfollowedUsersNumber();
			if ( badgeNumber == 0 )
			{
				viewHolder.badgeView.setVisibility( View.GONE );
			}
			else
			{
				badgeText = getBadgeString( badgeNumber );
				viewHolder.badgeView.setVisibility( View.VISIBLE );
				viewHolder.badgeView.setText( badgeText + "" );
			}
		}
		else if ( feature.id != null && feature.id.equals( "feedback" ) )
		{
			itemText = getFeatureTitle( "string/valvobex_text_feedback_tab_title", feature.name );
			iconResId = ValvobexResources.getResourceId( "drawable/valvobex_feedback_icon" );
			badgeText = null;
			
			viewHolder.itemText.setText( itemText );
			viewHolder.iconImage.setImageResource( iconResId );
			
			// Feedback, leaderboard and quiz rows have no count source, so their badge is always
			// hidden.
			viewHolder.badgeView.setVisibility( View.GONE );
		}
		else if ( feature.id != null && feature.id.equals( "leaderboard" ) )
		{
			itemText = getFeatureTitle( "string/valvobex_text_leaderboard_tab_title", feature.name );
			iconResId = ValvobexResources.getResourceId( "drawable/valvobex_leaderboard_icon" );
			badgeText = null;
			
			viewHolder.itemText.setText( itemText );
			viewHolder.iconImage.setImageResource( iconResId );
			
			viewHolder.badgeView.setVisibility( View.GONE );
		}
		else if ( feature.id != null && feature.id.equals( "quiz" ) )
		{
			itemText = getFeatureTitle( "string/valvobex_text_quiz_tab_title", feature.name );
			iconResId = ValvobexResources.getResourceId( "drawable/valvobex_quiz_icon" );
			badgeText = null;
			
			viewHolder.itemText.setText( itemText );
			viewHolder.iconImage.setImageResource( iconResId );
			
			viewHolder.badgeView.setVisibility( View.GONE );
		}
		else if ( feature.id != null && feature.id.equals( "radar" ) )
		{
			itemText = getFeatureTitle( "string/valvobex_text_radar_tab_title", feature.name );
			iconResId = ValvobexResources.getResourceId( "drawable/valvobex_radar_icon" );
			
			viewHolder.itemText.setText( itemText );
			viewHolder.iconImage.setImageResource( iconResId );
			
			// The radar badge shows the number of nearby users.
			int badgeNumber = ValvobexFriendsController.instance.getNearByUsersNumber();
			if ( badgeNumber == 0 )
			{
				viewHolder.badgeView.setVisibility( View.GONE );
			}
			else
			{
				badgeText = getBadgeString( badgeNumber );
				viewHolder.badgeView.setVisibility( View.VISIBLE );
				viewHolder.badgeView.setText( badgeText + "" );
			}
		}
		else if ( feature.id != null && feature.id.equals( "apps" ) )
		{
			itemText = getFeatureTitle( "string/valvobex_text_more_apps_tab_title", feature.name );
			badgeText = null;
			
			viewHolder.itemText.setText( itemText );
			// The title is also written to the hidden feature-row text, and appsName shows it
			// above the strip.
			viewHolder.appsName.setText( itemText );
			
			viewHolder.childView.setVisibility( View.GONE );
			viewHolder.appsParent.setVisibility( View.VISIBLE );
			
			// Clears the ad items from any earlier bind of this recycled view. Without this, each
			// rebind would append a full set again.
			viewHolder.appsLayout.removeAllViewsInLayout();
			// The list is iterated while holding its monitor. This only shuts out other code that
			// synchronizes on the same list object.
			synchronized( ValvobexAppAdsController.instance.appAds )
			{
				// With no ads, the whole row is hidden and getView returns early, skipping the
				// badge styling and the reset to visible at the end.
				if ( ValvobexAppAdsController.instance.appAds.size() == 0 )
				{
					viewHolder.appsParent.setVisibility( View.GONE );
					convertView.setVisibility( View.GONE );
					return convertView;
				}
				for ( ValvobexAppAd appAd : ValvobexAppAdsController.instance.appAds )
				{
					// A new item view is created for every ad on every bind. None are reused.
					ValvobexAppAdItem appAdItem = new ValvobexAppAdItem( activity );
					appAdItem.setAppAd( appAd );
					viewHolder.appsLayout.addView( appAdItem );
				}
			}
			// The anonymous listener needs a final reference, so the holder of this row is copied
			// here.
			final ViewHolder rowHolder = viewHolder;
			viewHolder.appsScroll.setListener( new ValvobexHorizontalScrollView.ValvobexHorizontalScrollViewListener()
			{
				@Override
				public void onScrollStopped()
				{
					// The offset is stored before the panel is notified, so appAdsScrollEnded
					// already sees the new value through getAppAdScrollX.
					xAppAdScroll = rowHolder.appsScroll.getScrollX();
					panel.appAdsScrollEnded();
				}
			});
		}
		
		// Non-custom rows get their badge style set on every bind, because a recycled view may
		// carry the other style. The inbox row uses badge_2 with dark grey text and a white
		// shadow. The others use the default badge with light grey text and a black shadow.
		if ( !feature.custom )
		{
			if ( specialBadge )
			{
				viewHolder.badgeView.setBackgroundResource( ValvobexResources.getResourceId( "drawable/valvobex_badge_2" ) );
				viewHolder.badgeView.setPadding( 0, 0, 0, 0 );
				viewHolder.badgeView.setTextColor( Color.rgb( 102, 102, 102 ) );
				viewHolder.badgeView.setShadowLayer( 1, 0, 2, Color.rgb( 255, 255, 255 ) );
			}
			else
			{
				viewHolder.badgeView.setBackgroundResource( ValvobexResources.getResourceId( "drawable/valvobex_badge" ) );
				viewHolder.badgeView.setPadding( 0, 0, 0, 0 );
				viewHolder.badgeView.setTextColor( Color.rgb( 204, 204, 204 ) );
				viewHolder.badgeView.setShadowLayer( 1, 0, 2, Color.rgb( 0, 0, 0 ) );
			}
		}
		
		// Undoes the GONE that an earlier empty-apps bind may have left on this recycled view.
		convertView.setVisibility( View.VISIBLE );
		return convertView;
	}
	
	/**
	 * With overrideStrings off, the name from application data is used. With it on, the bundled
	 * string for titleKey is used and defaultString is ignored.
	 */
	private String getFeatureTitle( String titleKey, String defaultString )
	{
		if ( !ValvobexPreferences.instance.applicationData.overrideStrings )
		{
			return defaultString;
		}
		
		return activity.getString( ValvobexResources.getResourceId( titleKey ) );
	}
	
	/**
	 * Counts above 10 become "10+", so 10 shows "10" and 11 shows "10+". Zero never reaches this
	 * method, because every caller hides the badge first.
	 */
	private String getBadgeString( Integer badgeNumber )
	{
		String badgeText;
		if ( badgeNumber > 10 )
		{
			badgeText = "10+";
		}
		else
		{
			badgeText = badgeNumber + "";
		}
		return badgeText;
	}
	
	/**
	 * Child views of one inflated row, looked up once per inflation and kept in the view's tag.
	 */
	private static class ViewHolder
	{
		public ValvobexHorizontalScrollView appsScroll;
		public TextView appsName;
		public ViewGroup appsLayout;
		public ViewGroup appsParent;
		public ViewGroup childView;
		public TextView itemText;
		public ImageView iconImage;
		public TextView badgeView;
	}

	/**
	 * Returns the offset recorded when the strip last stopped scrolling, or 0 if it never has.
	 */
	public int getAppAdScrollX()
	{
		return xAppAdScroll;
	}
}
