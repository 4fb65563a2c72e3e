/*
 * A feed tile that inflates the suggested-user layout into itself, shows a user's picture once
 * setUser is called, and opens that user's profile screen when tapped. setUser must run before
 * updateImage, because updateImage reuses the user and image view that setUser stores.
 */
package com.valvobex.features.feed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexSuggestedUserView extends RelativeLayout{

	private ValvobexUser user;
	private LayoutInflater inflater;
	private ValvobexFeedActivity activity;
	private ImageView imageView;
	
	public ValvobexSuggestedUserView(ValvobexFeedActivity activity) {
		super(activity);
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_suggested_user"), this);
	}
	
	/**
	 * Looks up the image view inside the layout the constructor inflated, so the view must already
	 * hold that layout. Calling it again replaces the user that the click listener reads, since
	 * the listener reads the field at click time.
	 */
	public void setUser(ValvobexUser aUser) {
		user = aUser;
		//Picture
		imageView = ((ImageView)this.findViewById(ValvobexResources.getResourceId("id/valvobexUserImage")));
		ValvobexDisplayUtils.getUserImage(user, imageView, activity);
		
		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, ValvobexProfileActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);	
			}
		});
	}
	
	public void updateImage() {
		// Reloads the picture with null where setUser passed the activity. imageView and user stay
		// null until setUser has run.
		ValvobexDisplayUtils.getUserImage(user, imageView, null);
	}
}
