/*
 * Shows the user's friends from the social network named by the intent's "network" extra and
 * narrows the list as the user types in a search box. onCreate asks the matching agent for
 * friends, and its listener hands the result to a ValvobexSocialUserAdapter. The adapter reads the
 * public hasSearch and searchEdit fields back from this activity to choose between the full list
 * and the filtered list. updateList refreshes the list on the UI thread and hides the progress bar
 * that onCreate shows.
 */
package com.valvobex.features.invite;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;

import java.util.List;

/**
 * This activity lists the user's friends on a social network so they can be invited.
 */
public class ValvobexInviteActivity extends ValvobexFeatureActivity {
	private ValvobexSocialUserAdapter adapter;
	/**
	 * Read by the adapter's getCount and getItem on every pass, and true exactly when the search
	 * box holds at least one character.
	 */
	public boolean hasSearch;
	public EditText searchEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_find_friends"));
		
		ValvobexTitleBar titleBar = initTitleBar();
		// Only "facebook" and "twitter" pick a title and a friend source; any other value leaves
		// the list empty.
		final String network = getIntent().getStringExtra("network");

		ValvobexEventListener listener = new ValvobexEventListener() {
			@Override
			public void gotSocialNetworkUsers(List<ValvobexSocialNetworkUser> users) {
				// The adapter stores this list as given, and updateList then redraws it.
				adapter.setUsers(users);
				updateList();
			}
		};
		
		if (network.equals("facebook")) {
			titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_facebook_contacts")));
			ValvobexFacebookAgent.instance.getFriends(listener);
		} else if (network.equals("twitter")){
			titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_twitter_contacts")));
			ValvobexTwitterAgent.instance.getFriends(listener);
		}
		
		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new ValvobexSocialUserAdapter(this, network);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> a, View view, int index, long id) {
	        }
	    });

		searchEdit = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexSearch"));
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// hasSearch must be set before updateList so that the redraw's getCount already
				// counts the filtered list.
				if (searchEdit.getText().length() == 0) {
					hasSearch = false;
				} else {
					hasSearch = true;
				}
				updateList();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});

		// Cleared by updateList, which runs when friends arrive or when the search text changes.
		ValvobexDisplayUtils.setProgressBar(this, true);
	}

	private void updateList() {
		// Both the friends callback and the text watcher call this method, and posting to the UI
		// thread keeps notifyDataSetChanged and the progress-bar change on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexInviteActivity.this, false);
			}
		});
	}
}
