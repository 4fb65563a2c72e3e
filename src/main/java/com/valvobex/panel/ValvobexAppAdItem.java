/*
 * Builds one clickable app-ad row. The constructor inflates the item layout into this
 * LinearLayout, and setAppAd must be called after it, because setAppAd finds the child views by
 * resource name and fills them. The icon is requested through ValvobexDisplayUtils.getImage with a
 * listener. When the image has been fetched, the listener asks for it again on the UI thread. The
 * stored ad is read again inside the fetch and click callbacks, so they act on whichever ad was
 * set last.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

/**
 * A row showing one app ad: icon, name, category, developer, price, rating and install count.
 * Clicking the row passes the ad to ValvobexAppAdsUtils.click.
 */
public class ValvobexAppAdItem extends LinearLayout
{
	private LayoutInflater inflater;
	/**
	 * Holds the latest ad passed to setAppAd. The image callback and the click listener read this
	 * field, not the argument they were created with.
	 */
	private ValvobexAppAd appAd;
	private ImageView icon;
	private TextView name;
	/**
	 * Kept for runOnUiThread in the image callback and for ValvobexAppAdsUtils.click.
	 */
	private Activity activity;
	
	public ValvobexAppAdItem(Activity activity)
	{
		super( activity );
		this.activity = activity;
		
		inflater = LayoutInflater.from( activity );
		// With this view as the root, the inflated children are attached here, which is what lets
		// the findViewById calls in setAppAd find them.
		inflater.inflate( ValvobexResources.getResourceId( "layout/valvobex_app_ad_item" ), this );
	}
	
	public void setAppAd(ValvobexAppAd appAd)
	{
		this.appAd = appAd;
		
		this.icon = (ImageView) findViewById( ValvobexResources.getResourceId( "id/valvobexAppIcon" ) );
		// The fetch callback can come from a thread other than the main one, so the second
		// getImage is posted with runOnUiThread. That second call passes a null listener, so it
		// registers no further callback.
		ValvobexDisplayUtils.getImage( appAd.icon, icon, new ValvobexImageRepositoryListener()
		{
			@Override
			public void onImageFetched()
			{
				activity.runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						ValvobexDisplayUtils.getImage( ValvobexAppAdItem.this.appAd.icon, icon, null );
					}
				} );
			}
		});
		
		this.name = (TextView) findViewById( ValvobexResources.getResourceId( "id/valvobexAppName" ) );
		this.name.setText( appAd.name == null ? "" : appAd.name );
		// A leadingColor of -1 means none is set, and the name keeps the text color from the
		// layout.
		if ( ValvobexPreferences.instance.applicationData.leadingColor != -1 )
		{
			int color = ValvobexDisplayUtils.getLeadingColor();
			name.setTextColor( color );
		}
		
		TextView category = (TextView) findViewById( ValvobexResources.getResourceId( "id/valvobexAppCategory" ) );
		category.setText( appAd.category == null ? "" : appAd.category );
		
		TextView developer = (TextView) findViewById( ValvobexResources.getResourceId( "id/valvobexAppDeveloper" ) );
		developer.setText( appAd.developer == null ? "" : appAd.developer );
		
		// Free ads show the bundled free-price string; for any other ad, appAd.price is shown as
		// given.
		String price = getContext().getString( ValvobexResources.getResourceId( "string/valvobex_text_free_app_price" ) );
		if ( !appAd.isFree )
		{
			price = appAd.price;
		}
		TextView priceTextView = (TextView) findViewById( ValvobexResources.getResourceId( "id/valvobexAppPrice" ) );
		priceTextView.setText( price );
		
		LinearLayout stars = (LinearLayout) findViewById( ValvobexResources.getResourceId( "id/valvobexAppRating" ) );
		ValvobexAppAdsUtils.setRating( stars, appAd, false );
		
		// For example, rating 0 with a null category and a null developer hides that line and
		// shows the description instead. If any one of the three is present, the line shows and
		// the description is hidden. Both branches set both views.
		if ( appAd.rating <= 0 && appAd.category == null && appAd.developer == null )
		{
			findViewById( ValvobexResources.getResourceId( "id/valvobexAppCategoryDeveloperRating" ) ).setVisibility( View.GONE );
			TextView textView = (TextView) findViewById( ValvobexResources.getResourceId( "id/valvobexAppDescription" ) );
			textView.setVisibility( View.VISIBLE);
			textView.setText( appAd.description == null ? "" : appAd.description );
		}
		else
		{
			findViewById( ValvobexResources.getResourceId( "id/valvobexAppCategoryDeveloperRating" ) ).setVisibility( View.VISIBLE );
			findViewById( ValvobexResources.getResourceId( "id/valvobexAppDescription" ) ).setVisibility( View.GONE );
		}
		
		// Installs show only when both installs and rating are above zero. The formatted count
		// gets a "+" appended. If getDisplayNumber returns null, the installs view keeps its
		// current visibility.
		if ( appAd.installs > 0 && appAd.rating > 0 )
		{
			String installs = ValvobexDisplayUtils.getDisplayNumber( appAd.installs );
			if ( installs != null )
			{
				findViewById( ValvobexResources.getResourceId( "id/valvobexAppInstalls" ) ).setVisibility( View.VISIBLE );
				TextView installsTextView = (TextView) findViewById( ValvobexResources.getResourceId( "id/valvobexAppInstallsText" ) );
				installsTextView.setText( installs + "+" );
			}
		}
		else
		{
			findViewById( ValvobexResources.getResourceId( "id/valvobexAppInstalls" ) ).setVisibility( View.GONE );
		}
		
		// The click passes the activity, the current ad and the value 1.
		this.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ValvobexAppAdsUtils.click( activity, ValvobexAppAdItem.this.appAd, 1 );
			}
		} );
	}
}
