/*
 * Shows the chatroom's topic list. The rows and their count come straight from the chatroom
 * controller's topic list through ValvobexChatroomAdapter, so the activity only has to tell the
 * adapter when that list changes. onCreate registers the activity with both controllers, asks the
 * chatroom controller for data if needed, and shows a progress bar until data exists. gotNewTopics
 * and onResume then run updateList, which ends any pull-to-refresh, redraws the rows and hides the
 * bar once data exists. Pulling down asks the controller for topics again, and tapping a row
 * starts ValvobexTopicActivity with that topic's id.
 */
package com.valvobex.features.chatroom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexChatroomControllerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexProfileFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.ValvobexUnsignedView;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.pulltorefresh.PullToRefreshBase;
import com.valvobex.utils.pulltorefresh.PullToRefreshListView;

import java.util.List;

/**
 * Lists the chatroom topics held by ValvobexChatroomController and opens one in
 * ValvobexTopicActivity. It observes both controllers so that the list and the sign-in banner
 * follow their updates.
 */
public class ValvobexChatroomActivity extends ValvobexProfileFeatureActivity implements ValvobexChatroomControllerObserver, ValvobexControllerObserver {

	private ValvobexTitleBar titleBar;
	
	private ValvobexChatroomAdapter adapter;
	private PullToRefreshListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ValvobexResources.getResourceId("layout/valvobex_topics"));		

		// Registered before getDataIfNecessary runs further down, so a gotNewTopics raised by that
		// request reaches this activity.
		ValvobexChatroomController.registerObserver(this);
		ValvobexController.registerObserver(this);

		ValvobexEventLogger.instance.addFeatureViewedEvent("blogs");

		titleBar = initTitleBar("blog", "Chatroom");
		setProfileButton(titleBar);
		
		ValvobexUnsignedView notRegistered = (ValvobexUnsignedView)findViewById(ValvobexResources.getResourceId("id/valvobexUnsigned"));
		notRegistered.setActivity(this);
		notRegistered.setConnectMessage(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_anonymous_message")),ValvobexPreferences.instance.applicationData.appName));
		// The banner is only made visible here, once per creation; gotUserData only ever hides it.
		if (ValvobexPreferences.instance.user.isAnonymous()) {
			notRegistered.setVisibility(View.VISIBLE);
		}

		listView = (PullToRefreshListView)findViewById(ValvobexResources.getResourceId("id/valvobexList"));		

		adapter = new ValvobexChatroomAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// Reads the same controller list the adapter draws rows from; with no list yet, a
				// tap does nothing.
				List<ValvobexTopic> topics = ValvobexChatroomController.instance.getTopics();
				if (topics == null) {
					return;
				}
				// the list has a pull-to-refresh header at position 0
				ValvobexTopic topic = topics.get(position-1);		
				Intent intent = new Intent(ValvobexChatroomActivity.this, ValvobexTopicActivity.class);
				intent.putExtra("topicId", topic.id);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The pull spinner stays on until the next gotNewTopics reaches updateList, which
				// calls onRefreshComplete.
				ValvobexChatroomController.instance.getTopics(true);
			}
		});		

		ValvobexChatroomController.instance.getDataIfNecessary();				

		// getGotData sets the starting state of the progress bar: it is shown while the controller
		// has no topics yet and hidden when data is already held.
		if (!ValvobexChatroomController.instance.getGotData()) {			
			ValvobexDisplayUtils.setProgressBar(this, true);
		} else {			
			ValvobexDisplayUtils.setProgressBar(this, false);
		}
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexChatroomController.unregisterObserver(this);
		ValvobexController.unregisterObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ValvobexChatroomController.instance.updateNewTopicsNumber();
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Redraws rows whenever the activity returns to the front, for example after
		// ValvobexTopicActivity closes, because the adapter reads topic fields live from the
		// controller.
		updateList();
	}

	private void updateList() {
		// Wrapped in runOnUiThread so that callers on any thread, such as controller callbacks,
		// touch views only on the UI thread; when called from the UI thread it runs at once.
		runOnUiThread(new Runnable () {
			@Override
			public void run() {	
				listView.onRefreshComplete();				
				adapter.notifyDataSetChanged();		
				// The bar is hidden only once the controller reports data, so an update that
				// arrives before the first load leaves it spinning.
				if (ValvobexChatroomController.instance.getGotData()) {
					ValvobexDisplayUtils.setProgressBar(ValvobexChatroomActivity.this, false);		
				}				
			}
		});
	}

	@Override
	public void gotApplicationData() {		
	}

	@Override
	public void gotUserData(boolean isChange) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				ValvobexUnsignedView notRegistered = (ValvobexUnsignedView)findViewById(ValvobexResources.getResourceId("id/valvobexUnsigned"));
				// Only hides the banner after sign-in; if the user turns anonymous again, it stays
				// as it is.
				if (!ValvobexPreferences.instance.user.isAnonymous()) {
					notRegistered.setVisibility(View.GONE);
				}
			}
		});		
	}

	@Override
	public void gotNewTopics() {
		updateList();
	}

	@Override
	public void gotTopicUpdate(ValvobexTopic topic) {		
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

}
