/*
 * Shows one user's followers, or the users they follow, and refreshes that list as the user types
 * in a search box. The intent extra "followers" chooses which list is shown. onCreate picks the
 * user, builds a ValvobexUserAdapter with city, distance and follower counts hidden, starts the
 * network request and shows a progress bar. The getUsers callback then fills the adapter on the UI
 * thread and hides the bar. The activity passes itself to the adapter as
 * ValvobexSearchableUserListActivity, exposing isSearching and getSearchString through it, and it
 * stays registered with ValvobexFriendsController from onCreate until onDestroy.
 */
package com.valvobex.features.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.List;

/**
 * Displays following or followers lists.
 */
public class ValvobexFollowersActivity extends ValvobexFeatureActivity implements ValvobexFriendsControllerObserver, ValvobexSearchableUserListActivity {
	// The user whose list is displayed
	private ValvobexUser user;
	// Following or Follower mode
	private boolean followers;
	// The adapter for the users list
	private ValvobexUserAdapter adapter;
	// Holds the search edit text
	public EditText searchEdit;
	// Flag if search is defined
	public boolean hasSearch;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_followers"));
		
		// Registration lets gotFollowers redraw the list. onDestroy must unregister the activity
		// so the controller drops it.
		ValvobexFriendsController.registerObserver(this);
		
		// Init title bar
		ValvobexTitleBar titleBar = initTitleBar();

		// Get the user from intent data
		ValvobexUserIdentifier userIdentifier = (ValvobexUserIdentifier)getIntent().getSerializableExtra("user");
		// With no "user" extra, the list belongs to the user stored in ValvobexPreferences.
		// Otherwise the user is looked up in ValvobexUserRepository by app id and user id.
		if(userIdentifier == null)
			user = ValvobexPreferences.instance.user;
		else
			user = ValvobexUserRepository.instance.getUser(userIdentifier.appId, userIdentifier.userId);
					
		// Get the mode (following or followers)
		followers = getIntent().getBooleanExtra("followers", false);
		
		// Init list items
		adapter = new ValvobexUserAdapter(this, this);
		// Hide the city
		adapter.setDisplayCity(false);
		// Hide distance
		adapter.setDisplayDistance(false);
		// Hide followers amount
		adapter.setDisplayFollowers(false);
		
        // Runs after the adapter exists because its callback writes into the adapter. The progress
        // bar switched on at the end of onCreate is switched off only in that callback.
        getUsers();
		// Update title
		if(followers)
        	titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_followers_title")));
		else
        	titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_following_title")));

		searchEdit = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexSearch"));
        searchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// hasSearch mirrors whether the box holds any text. Deleting the last character
				// sets it back to false before the refresh below.
				if(searchEdit.getText().length() == 0)
					hasSearch = false;
				else
					hasSearch = true;
				
				adapter.notifyDataSetChanged();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			public void afterTextChanged(Editable s) {				
			}
        	
        });
        
        // Init list
		ListView list = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexList"));
        list.setAdapter(adapter);

        ValvobexDisplayUtils.setProgressBar(this, true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration in onCreate, so the controller no longer calls back into a
		// destroyed activity.
		ValvobexFriendsController.unregisterObserver(this);
	}
	
	/**
	 * Get users from network
	 */
	protected void getUsers() {
        ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			public void gotUsers(final List<ValvobexUser> aUsers) {
				// The result is applied through runOnUiThread, where the progress bar, the
				// adapter's users and the redraw are updated together.
				runOnUiThread(new Runnable() {
					public void run() {
						ValvobexDisplayUtils.setProgressBar(ValvobexFollowersActivity.this,false);
						adapter.setUsers(aUsers);
						adapter.notifyDataSetChanged();
					}
				});										
			}
        });
        // Both branches use the same user: followers mode asks for that user's followers, and the
        // other mode asks for the users they follow.
        if(followers) {
        	wrapper.getOtherFollowers(user);
        }
        else {
        	wrapper.getOtherFollowings(user);
        }
	}

	/**
	 * gotUnfollowedFriends and gotNearby are observer callbacks this screen does not react to.
	 */
	public void gotUnfollowedFriends() {
	}

	public void gotFollowers() {
		// A followers change reported by ValvobexFriendsController only redraws the current rows;
		// it does not fetch the list again.
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void gotNearby() {
	}

	public boolean isSearching() {
		return hasSearch;
	}
	
	@SuppressLint("DefaultLocale")
	public String getSearchString() {
		// Lower-cased with the default locale, which the DefaultLocale suppression above allows;
		// for example, typing "Ann" yields "ann".
		return searchEdit.getText().toString().toLowerCase();
	}
}
