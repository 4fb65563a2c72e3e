/*
 * Builds the find-and-invite menu of four list items: find friends, suggestions, Facebook and
 * Twitter. onCreate logs a feature-viewed event, fills each item's image and texts, badges find
 * friends with the controller's count of unfollowed users, and hides suggestions when there is no
 * user or the user is anonymous. Observers registered with both controllers in onCreate are
 * removed in onDestroy. gotUnfollowedFriends refreshes the badge and gotUserData reapplies the
 * network items and suggestions visibility, each on the UI thread. Clicks start the find-friends,
 * suggestions or invite activity for a result.
 */
package com.valvobex.features.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexListItem;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexFindFriendsRootActivity extends ValvobexFeatureActivity
		implements ValvobexFriendsControllerObserver, ValvobexControllerObserver {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources
				.getResourceId("layout/valvobex_find_friends_root"));

		ValvobexFriendsController.registerObserver(this);
		ValvobexController.registerObserver(this);
		
		ValvobexEventLogger.instance.addFeatureViewedEvent("findfriends");
		initTitleBar("invite", "Find & Invite Friends");

		ValvobexListItem findFriends = (ValvobexListItem) findViewById(ValvobexResources
				.getResourceId("id/valvobexFindFriends"));
		findFriends
				.setImage(
						ValvobexResources
								.getResourceId("drawable/valvobex_find_friends_icon"),
						false);
		findFriends.setText1(getString(ValvobexResources
				.getResourceId("string/valvobex_text_find_friends_title")));
		findFriends.setText2(getString(ValvobexResources
				.getResourceId("string/valvobex_text_find_friends_description")));
		int unfollowedUsersNumber = ValvobexFriendsController.instance
				.getUnfollowedUsersNumber();
		findFriends.setBadge(unfollowedUsersNumber);

		ValvobexListItem suggestions = (ValvobexListItem) findViewById(ValvobexResources
				.getResourceId("id/valvobexSuggestions"));
		// Only hidden here; gotUserData can make it visible again once a non-anonymous user is
		// present.
		if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous())
			suggestions.setVisibility(View.GONE);
		suggestions
				.setImage(
						ValvobexResources
								.getResourceId("drawable/valvobex_suggestions_icon"),
						false);
		suggestions.setText1(getString(ValvobexResources
				.getResourceId("string/valvobex_text_suggestions_title")));
		suggestions
				.setText2(getString(ValvobexResources
						.getResourceId("string/valvobex_text_suggestions_description")));

		ValvobexListItem facebook = (ValvobexListItem) findViewById(ValvobexResources
				.getResourceId("id/valvobexFacebook"));
		facebook.setImage(ValvobexResources.getResourceId("drawable/valvobex_facebook_icon"), false);
		facebook.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_facebook_title")));
		facebook.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_facebook_invite_description")));
		setSocialNetworkItem(facebook, "facebook");

		ValvobexListItem twitter = (ValvobexListItem) findViewById(ValvobexResources
				.getResourceId("id/valvobexTwitter"));
		twitter.setImage(ValvobexResources.getResourceId("drawable/valvobex_twitter_icon"), false);
		twitter.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_twitter_title")));
		twitter.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_twitter_invite_description")));
		setSocialNetworkItem(twitter, "twitter");

		findFriends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						ValvobexFindFriendsRootActivity.this,
						ValvobexFindFriendsActivity.class);
				ValvobexFindFriendsRootActivity.this.startActivityForResult(
						intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});

		suggestions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						ValvobexFindFriendsRootActivity.this,
						ValvobexSuggestionsActivity.class);
				ValvobexFindFriendsRootActivity.this.startActivityForResult(
						intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
	}

	/**
	 * If the user is not connected to the network the item shows a connect button for it. If
	 * connected, the connect button is removed by passing null and tapping the item opens
	 * ValvobexInviteActivity with the network name and a login action. It is called again from
	 * gotUserData, so it must handle an item that was already set up.
	 */
	private void setSocialNetworkItem(ValvobexListItem listItem, final String network)
	{
		if (!ValvobexPreferences.isUserConnectedTo(network))
			listItem.setConnectButton(this, network);
		else {
			listItem.setConnectButton(this, null);
			listItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent= new Intent(
							ValvobexFindFriendsRootActivity.this,
							ValvobexInviteActivity.class);
					intent.putExtra("network", network);
					intent.putExtra("action", "login");
					ValvobexFindFriendsRootActivity.this.startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
		}
	}

	@Override
	public void gotUnfollowedFriends() {
		// The item is looked up again by id and the count read fresh from the controller, so the
		// badge matches the latest data.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValvobexListItem findFriends = (ValvobexListItem) findViewById(ValvobexResources
						.getResourceId("id/valvobexFindFriends"));
				int unfollowedUsersNumber = ValvobexFriendsController
						.instance.getUnfollowedUsersNumber();
				findFriends.setBadge(unfollowedUsersNumber);
			}
		});
	}

	@Override
	public void gotFollowers() {
	}

	@Override
	public void gotNearby() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexFriendsController.unregisterObserver(this);
		ValvobexController.unregisterObserver(this);
	}

	@Override
	public void gotApplicationData() {
	}

	/**
	 * Reapplies both network items so a connection made elsewhere, such as through the adapter's
	 * connect buttons, changes their buttons. Unlike onCreate it also sets suggestions back to
	 * visible when a non-anonymous user exists.
	 */
	@Override
	public void gotUserData(boolean isConnect) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValvobexListItem facebook = (ValvobexListItem) findViewById(ValvobexResources
						.getResourceId("id/valvobexFacebook"));
				setSocialNetworkItem(facebook, "facebook");
				ValvobexListItem twitter = (ValvobexListItem) findViewById(ValvobexResources
						.getResourceId("id/valvobexTwitter"));
				setSocialNetworkItem(twitter, "twitter");
				ValvobexListItem suggestions = (ValvobexListItem) findViewById(ValvobexResources
						.getResourceId("id/valvobexSuggestions"));
				if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous())
					suggestions.setVisibility(View.GONE);
				else
					suggestions.setVisibility(View.VISIBLE);
			}
		});		
	}

	@Override
	public void userCreated() {
	}

	@Override
	public void closeButtonClicked() {
	}

	@Override
	public void userScoreCoinsUpdated() {
		
	}
}
