/*
 * Shows a searchable list of people taken from the Facebook and Twitter app-user lists. onCreate
 * sets the title, registers for friends-controller callbacks, binds a ValvobexFindFriendsAdapter
 * to the list and watches the search box. The adapter reads the public searchEdit and hasSearch
 * fields to choose between sectioned rows and filtered rows. Text changes and controller callbacks
 * all go through updateList, which refreshes the adapter on the UI thread. Observer registration
 * in onCreate is paired with unregistration in onDestroy.
 */
package com.valvobex.features.invite;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexFindFriendsActivity extends ValvobexFeatureActivity implements
		ValvobexFriendsControllerObserver {

	private ValvobexFindFriendsAdapter adapter;
	public EditText searchEdit;
	/**
	 * True while the search box holds text; the adapter's getCount and getItem both read it, so it
	 * must be set before the list refreshes.
	 */
	public boolean hasSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_find_friends"));

		ValvobexTitleBar titleBar = initTitleBar();
		titleBar.setTitle(getString(ValvobexResources
				.getResourceId("string/valvobex_text_find_friends_title")));

		// Removed again in onDestroy, so controller callbacks stop reaching this activity once it
		// is gone.
		ValvobexFriendsController.registerObserver(this);

		ListView listView = (ListView) findViewById(ValvobexResources
				.getResourceId("id/valvobexList"));
		adapter = new ValvobexFindFriendsAdapter(this);
		listView.setAdapter(adapter);
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		};
		listView.setOnItemClickListener(listener);
		searchEdit = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexSearch"));
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The flag is set before updateList so the adapter's next getCount sees the new
				// mode; deleting the last character switches back to the sectioned list.
				if (searchEdit.getText().length() == 0) {
					hasSearch = false;
				} else {
					hasSearch = true;
				}
				updateList();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexFriendsController.unregisterObserver(this);
	}

	@Override
	public void gotUnfollowedFriends() {
		updateList();
	}

	@Override
	public void gotFollowers() {
		updateList();
	}

	@Override
	public void gotNearby() {
	}

	/**
	 * runOnUiThread lets this be called from any thread; notifyDataSetChanged makes the list call
	 * getCount again, which recomputes rows, and the progress bar is then hidden.
	 */
	private void updateList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexFindFriendsActivity.this, false);
			}
		}
		);
	}

}
