/*
 * A menu screen with a talk-to-us item that opens ValvobexFeedbackActivity, a store-rating item
 * and two social-share items. Each of the last three is hidden when its flag in the application
 * data is off. The activity registers as a controller observer in onCreate and unregisters in
 * onDestroy. Of the observer callbacks only gotUserData does anything: it rebuilds the
 * connection-dependent share item on the UI thread.
 */
package com.valvobex.features.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.valvobex.Valvobex;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexListItem;
import com.valvobex.features.ValvobexProfileFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexImageRepositoryListener;

public class ValvobexFeedbackRootActivity extends ValvobexProfileFeatureActivity implements ValvobexControllerObserver {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_feedback_root"));
		// Paired with unregisterObserver in onDestroy.
		ValvobexController.registerObserver(this);
		
		ValvobexTitleBar titleBar = initTitleBar("feedback", "Feedback");
		setProfileButton(titleBar);
		

		final ValvobexListItem talkToUs = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootTalkToUs"));
		// The talk-to-us icon is the app's own image. Its listener repeats the load inside
		// runOnUiThread once the fetch completes, and passes null that second time.
		talkToUs.setIsAppImage(true);
		talkToUs.setAppImage(new ValvobexImageRepositoryListener() {

			@Override
			public void onImageFetched() {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						talkToUs.setAppImage(null);
					}
				});
				
			}
		});
		talkToUs.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_title")));
		talkToUs.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_description")));
		
		final ValvobexListItem rateUs = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootRateUs"));
		rateUs.setImage(ValvobexResources.getResourceId("drawable/valvobex_rate_us_icon"), false);
		rateUs.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_rate_us_title")));
		rateUs.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_rate_us_description")));
		// Each item is filled in first and then hidden with GONE when its flag is off, so its
		// space in the list collapses.
		if (!ValvobexPreferences.instance.applicationData.enableRateUs)
			rateUs.setVisibility(View.GONE);
		
		final ValvobexListItem facebook = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootFacebook"));
		facebook.setImage(ValvobexResources.getResourceId("drawable/valvobex_facebook_icon"), false);
		facebook.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_facebook")));
		facebook.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_facebook_description")));
		// The behavior of this item depends on the connection state, so it is set here and set
		// again in gotUserData whenever user data arrives.
		setFacebookButton(facebook);
		if (!ValvobexPreferences.instance.applicationData.enableShareFacebook)
			facebook.setVisibility(View.GONE);
		
		final ValvobexListItem twitter = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootTwitter"));
		twitter.setImage(ValvobexResources.getResourceId("drawable/valvobex_twitter_icon"), false);
		twitter.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_twitter_title")));
		twitter.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_twitter_description")));
		if (!ValvobexPreferences.instance.applicationData.enableShareTwitter)
			twitter.setVisibility(View.GONE);

		talkToUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ValvobexFeedbackRootActivity.this, ValvobexFeedbackActivity.class);
				// Started for a result, so a finished feedback form, which sets RESULT_OK, returns
				// to this screen.
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				
			}
		});
		
		rateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Builds the same store link as the feedback dialog. Here it uses startActivity,
				// so returning from the store leaves this screen open.
				ValvobexEventLogger.instance.addFeatureViewedEvent("rateus");
				Uri packageURI;
				if (ValvobexPreferences.instance.builtForStore == Valvobex.ValvobexBuiltForStore.AMAZON )
					packageURI = Uri.parse("http://www.amazon.com/gp/mas/dl/android/" + getPackageName());
				else
					packageURI = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, packageURI);
				startActivity(goToMarket);

			}
		});
		
		twitter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The share agent gets this activity as its context, and the event is logged right
				// after the call returns.
				ValvobexTwitterAgent.instance.share(ValvobexFeedbackRootActivity.this);
				ValvobexEventLogger.instance.addEvent("feedback-shared", "unknown");
			}
			
		});
	}

	/**
	 * When not connected, the item gets a connect button for the "facebook" service and no click
	 * listener from this method. When connected, the connect button is cleared with null and a
	 * click sets off a share.
	 */
	private void setFacebookButton(ValvobexListItem facebook) {
		if (!ValvobexPreferences.isConnectedToFacebook()) {
			facebook.setConnectButton(this, "facebook");
		}
		else {
			facebook.setConnectButton(this, null);
			facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ValvobexFacebookAgent.instance.share(ValvobexFeedbackRootActivity.this);
					
				}
			});
		}
			
	}
	
	@Override
	public void gotApplicationData() {
	}

	@Override
	public void gotUserData(boolean isConnect) {
		// The item is found again by id and updated inside runOnUiThread, because it is a view.
		// This keeps it in step with the connection state reported by the controller.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ValvobexListItem facebook = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootFacebook"));
				setFacebookButton(facebook);
			}
		});
	}

	@Override
	public void closeButtonClicked() {
	}

	@Override
	public void userCreated() {
	}

	@Override
	public void userScoreCoinsUpdated() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered after super.onDestroy, which closes the registration made in onCreate.
		ValvobexController.unregisterObserver(this);
	}
}
