/*
 * Shows an activity feed in a list. It is either the user's own feed from ValvobexFeedController
 * or, when the intent carries a "user" identifier, that user's feed fetched once through
 * ValvobexProtocolWrapper. A header above the list is either a sign-in prompt for anonymous users
 * or a strip of follow suggestions. The activity observes four controllers from onCreate to
 * onDestroy and handles their callbacks by refreshing the adapter or the header on the UI thread.
 */
package com.valvobex.features.feed;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFeedControllerObserver;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.controller.ValvobexSuggestionsControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexUnsignedView;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ValvobexFeedActivity extends ValvobexFeatureActivity implements ValvobexFeedControllerObserver, ValvobexFriendsControllerObserver, ValvobexControllerObserver, ValvobexImageRepositoryListener, ValvobexSuggestionsControllerObserver {
	private ValvobexFeedAdapter adapter;
	/**
	 * Non-null only when viewing another user's feed; controller feed updates are then ignored.
	 */
	private ValvobexUser user = null;
	protected ValvobexSuggestFeedView suggestView;
	private ValvobexUnsignedView unsignedView;

	/**
	 * These two flags record which header is attached, so callbacks change only the header that is
	 * actually in the list.
	 */
	private boolean isUsingUnsignedView;
	private boolean isUsingSuggestView;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_feed"));

		ValvobexSuggestionsController.registerObserver(this);
		ValvobexFriendsController.registerObserver(this);
		ValvobexFeedController.registerObserver(this);
		ValvobexController.registerObserver(this);

		ValvobexUserIdentifier ui;
		// A "user" extra means another user's feed; only the user's own feed logs a feature-viewed
		// event.
		if ((ui = (ValvobexUserIdentifier) getIntent().getSerializableExtra("user")) != null) {
			user = ValvobexUserRepository.instance.getUser(ui.appId, ui.userId);
		} else {
			ValvobexEventLogger.instance.addFeatureViewedEvent("feed");
		}
		initTitleBar("feed", "Activity");

		View headerView = null;
		unsignedView = new ValvobexUnsignedView(this, null);
		unsignedView.setActivity(this);
		unsignedView.setConnectMessage(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_anonymous_activity_message")),
				ValvobexPreferences.instance.applicationData.appName));
		suggestView = new ValvobexSuggestFeedView(this);
		// Anonymous users get the sign-in header; signed-in users get the suggestions header, and
		// the request for suggestions starts here.
		if (ValvobexPreferences.instance.user.isAnonymous()) {
			isUsingUnsignedView = true;
			headerView = unsignedView;
		} else {
			isUsingSuggestView = true;
			headerView = suggestView;
			ValvobexSuggestionsController.instance.doGetSuggestions(false);
		}

		listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedList"));
		// ListView on older platforms requires headers to be added before setAdapter, so this
		// order matters.
		listView.addHeaderView(headerView);
		adapter = new ValvobexFeedAdapter(this, user == null);
		listView.setAdapter(adapter);
		if (user != null)
			getFeed();
		// An empty adapter means data is still loading, so the spinner is shown and the close
		// option of the sign-in header is turned off.
		if (adapter.getCount() == 0) {
			unsignedView.disableClose();
			ValvobexDisplayUtils.setProgressBar(this, true);
		}
		if (user == null)
			ValvobexFeedController.instance.getDataIfNecessary();
	}

	/**
	 * The reply's messages and likes are wrapped as feed items, merged into one list, sorted by
	 * time and handed to the adapter on the UI thread.
	 */
	private void getFeed() {
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likes) {
				final ArrayList<ValvobexFeedItem> items = new ArrayList<ValvobexFeedItem>();

				for (ValvobexFeedMessage message : messages) {
					ValvobexFeedItem item = new ValvobexFeedMessageItem(message);
					items.add(item);
				}

				for (ValvobexLikeObject like : likes) {
					ValvobexFeedItem item = new ValvobexLikeObjectItem(like);
					items.add(item);
				}

				// Newest first
				Collections.sort(items, new Comparator<ValvobexFeedItem>() {
					@Override
					public int compare(ValvobexFeedItem o1, ValvobexFeedItem o2) {
						// Comparing o2 to o1 reverses the natural Date order, so an item at 10:05
						// sorts before one at 09:50.
						return o2.time.compareTo(o1.time);
					}
				});

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ValvobexFeedActivity.this.adapter.setItems(items);
						updateList();
					}
				});
			}
		}).getOtherFeed(user.appId, user.userId);
		// The spinner stays on while the request is pending; updateList turns it off once items
		// arrive.
		ValvobexDisplayUtils.setProgressBar(this, true);
	}

	/**
	 * Posts its work with runOnUiThread, so it can be called from any thread.
	 */
	public void updateList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValvobexFeedActivity.this.adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexFeedActivity.this, false);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexSuggestionsController.unregisterObserver(this);
		ValvobexFriendsController.unregisterObserver(this);
		ValvobexFeedController.unregisterObserver(this);
		ValvobexController.unregisterObserver(this);
	}

	@Override
	public void gotNewFeedMessages() {
		// This callback serves only the user's own feed; another user's feed is filled only by
		// getFeed.
		if (user != null)
			return;
		// The controller's list is copied into a new ArrayList before being handed over, so the
		// adapter does not hold the controller's list; a null list passes through as null.
		final List<ValvobexFeedItem> items = ValvobexFeedController.instance.getItems() == null ? null : new ArrayList<ValvobexFeedItem>(ValvobexFeedController.instance.getItems());

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValvobexFeedActivity.this.adapter.setItems(items);
				ValvobexFeedActivity.this.adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexFeedActivity.this, false);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen marks every feed item as seen in the controller.
		ValvobexFeedController.instance.markAllAsSeen();
	}

	@Override
	public void gotUnfollowedFriends() {
	}

	@Override
	public void gotFollowers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ValvobexFeedActivity.this.isUsingSuggestView) {
					ValvobexFeedActivity.this.suggestView.setUsers(ValvobexSuggestionsController.instance.users);
				}
				ValvobexFeedActivity.this.adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void gotNearby() {
	}

	@Override
	public void gotApplicationData() {
	}

	@Override
	public void gotUserData(boolean isConnect) {
		// Only handles the switch from anonymous to signed in
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Once the user is no longer anonymous, the sign-in header is removed once and
				// nothing is added in its place.
				if (!ValvobexPreferences.instance.user.isAnonymous()) {
					if (ValvobexFeedActivity.this.isUsingUnsignedView) {
						ValvobexFeedActivity.this.isUsingUnsignedView = false;
						ValvobexFeedActivity.this.listView.removeHeaderView(unsignedView);
					}
				}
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
	public void onImageFetched() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Fetched images refresh the avatars in the suggestion strip only when that strip
				// is the attached header.
				if (ValvobexFeedActivity.this.isUsingSuggestView) {
					ValvobexFeedActivity.this.suggestView.updateUserImages();
				}
			}
		});
	}

	@Override
	public void gotSuggestions() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty suggestion list is ignored, which leaves the strip as it was.
				if ((ValvobexSuggestionsController.instance.users.size() > 0) && ValvobexFeedActivity.this.isUsingSuggestView) {
					ValvobexFeedActivity.this.suggestView.setUsers(ValvobexSuggestionsController.instance.users);
				}
			}
		});
	}
}
