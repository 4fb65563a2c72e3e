/*
 * Shows suggested people to follow, with a button that follows all of them at once. onCreate
 * registers this activity with the friends and suggestions controllers, requests suggestions and
 * shows a progress bar, and onDestroy removes both registrations. gotSuggestions runs on the UI
 * thread: it fills the adapter from ValvobexSuggestionsController.instance.users and switches
 * between the list layout and the empty layout. gotFollowers only redraws the rows, and the other
 * notifications do nothing.
 */
package com.valvobex.features.invite;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.controller.ValvobexSuggestionsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.profile.ValvobexUserAdapter;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * This activity displays a list of suggested people to follow.
 */
public class ValvobexSuggestionsActivity extends ValvobexFeatureActivity implements ValvobexSuggestionsControllerObserver, ValvobexFriendsControllerObserver {
	private ValvobexUserAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_suggestions"));
		
		// Registered before the request at the end of onCreate so that its reply reaches
		// gotSuggestions, and removed in onDestroy so that no callbacks reach a finished activity.
		ValvobexFriendsController.registerObserver(this);
		ValvobexSuggestionsController.registerObserver(this);
		
		ValvobexTitleBar titleBar = initTitleBar();
		titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_suggestions_title")));
		
		// Starts with no users, and gotSuggestions fills it once the controller replies.
		adapter = new ValvobexUserAdapter(null, this);
		adapter.setDisplayCity(false);
		adapter.setDisplayDistance(false);
		adapter.setDisplayFollowers(true);
		// The reply arrives through gotSuggestions.
		ValvobexSuggestionsController.instance.doGetSuggestions(true);
		
		Button followAllButton = (Button)findViewById(ValvobexResources.getResourceId("id/valvobexFollowAll"));
		followAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Follows whatever the controller's user list holds at the moment of the click.
				ValvobexActionUtils.followUsers(ValvobexSuggestionsController.instance.users);
			}
		});
		
		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		listView.setAdapter(adapter);
		
		// Hidden in gotSuggestions once the suggestions arrive.
		ValvobexDisplayUtils.setProgressBar(this, true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexFriendsController.unregisterObserver(this);
		ValvobexSuggestionsController.unregisterObserver(this);
	}
	
	@Override
	public void gotSuggestions() {
		// All view changes for this callback are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The adapter receives the controller's list itself, so the rows and the
				// follow-all button work from the same users.
				adapter.setUsers(ValvobexSuggestionsController.instance.users);
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexSuggestionsActivity.this, false);
				// For example, one suggestion gives the plain follow-all label, five give the
				// "people" label formatted with 5, and zero hide the list in favour of the
				// no-users layout.
				if (ValvobexSuggestionsController.instance.users.size() > 0) {
					Button followAllButton = (Button)findViewById(ValvobexResources.getResourceId("id/valvobexFollowAll"));
					if (ValvobexSuggestionsController.instance.users.size() < 2) {
						followAllButton.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_follow_all_button")));
					} else {
						followAllButton.setText(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_follow_all_people_button")), ValvobexSuggestionsController.instance.users.size()));
					}
					findViewById(ValvobexResources.getResourceId("id/valvobexFollowAllLayout")).setVisibility(View.VISIBLE);
					findViewById(ValvobexResources.getResourceId("id/valvobexSuggestionsLayout")).setVisibility(View.VISIBLE);
					findViewById(ValvobexResources.getResourceId("id/valvobexSuggestionsNoUsersLayout")).setVisibility(View.GONE);
				} else {
					findViewById(ValvobexResources.getResourceId("id/valvobexSuggestionsLayout")).setVisibility(View.GONE);
					findViewById(ValvobexResources.getResourceId("id/valvobexSuggestionsNoUsersLayout")).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * No action is taken for unfollowed friends or for nearby users.
	 */
	@Override
	public void gotUnfollowedFriends() {
	}

	@Override
	public void gotFollowers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Follower changes only redraw the existing rows and leave the user list as it is.
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void gotNearby() {
	}
}
