/*
 * Shows a list of scores for the level named in the starting intent, with three tabs that choose
 * the time interval. onCreate sets the title from the "type" extra, registers with
 * ValvobexController and selects the today tab, which starts the first request. Each tab change
 * clears the adapter and asks ValvobexProtocolWrapper for that interval's scores. An answer is
 * applied on the UI thread only if its interval is still the last one asked for. gotUserData
 * repeats the last request, and onDestroy ends the observer registration.
 */
package com.valvobex.features.scores;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexScore;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexProfileFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

import java.util.List;

public class ValvobexScoresActivity extends ValvobexProfileFeatureActivity implements ValvobexControllerObserver{
	private ListView listView;
	private ValvobexScoresAdapter adapter;
	/**
	 * selectedTab is the highlighted tab; it is null until the first setTab, so that first call is
	 * not skipped.
	 */
	private View todayButton, thisWeekButton, allTimesButton, selectedTab;
	private String level;
	protected int lastIntervalType;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_scores"));
		level = getIntent().getStringExtra("level");
		// A missing "type" extra reads as 0, which picks the leaderboard title and event.
		int type = getIntent().getIntExtra("type", 0);
		ValvobexTitleBar titleBar;
		if(type == 0){
			titleBar = initTitleBar("leaderboard", "Leaderboard");
			ValvobexEventLogger.instance.addFeatureViewedEvent("leaderboard");
		}
		else{
			titleBar = initTitleBar("high-scores", "High Scores");
			ValvobexEventLogger.instance.addFeatureViewedEvent("highscores");
		}

		setProfileButton(titleBar);

		// Registered here and removed in onDestroy, so gotUserData reaches this activity only
		// while it exists.
		ValvobexController.registerObserver(this);
		ValvobexDisplayUtils.setProgressBar(this, true);

		todayButton = findViewById(ValvobexResources.getResourceId("id/scringoButton1"));
		thisWeekButton = findViewById(ValvobexResources.getResourceId("id/scringoButton2"));
		allTimesButton = findViewById(ValvobexResources.getResourceId("id/scringoButton3"));
		todayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setTab(view);
			}
		});
		thisWeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setTab(view);
			}
		});
		allTimesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setTab(view);
			}
		});

		listView = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new ValvobexScoresAdapter(ValvobexScoresActivity.this);
		listView.setAdapter(adapter);
		// selectedTab is still null here, so this call highlights today and requests interval 1.
		setTab(todayButton);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexController.unregisterObserver(this);
	}

	/**
	 * All three tabs are reset to the unpressed background, so setTab can then mark just one of
	 * them.
	 */
	private void clearTabs(){
		todayButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_title_bar_no_ribbon_bg"));
		thisWeekButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_title_bar_no_ribbon_bg"));
		allTimesButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_title_bar_no_ribbon_bg"));
	}

	private void setTab(View tab){
		// Tapping the tab that is already selected does nothing and starts no new request.
		if(tab == selectedTab)
			return;
		clearTabs();
		tab.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_title_bar_no_ribbon_bg_pressed"));
		// Padding is zeroed after the background change because a background drawable can bring
		// its own padding.
		todayButton.setPadding(0,0,0,0);
		thisWeekButton.setPadding(0,0,0,0);
		allTimesButton.setPadding(0,0,0,0);
		selectedTab = tab;
		// interval types: 1 = today, 2 = this week, 3 = all times
		if(tab == thisWeekButton){
			getScores(2);
		}
		else if(tab == todayButton){
			getScores(1);
		}
		else{
			// Any tab other than this week or today, which can only be the all-times button, maps
			// to interval 3.
			getScores(3);
		}
	}

	private void getScores(final int intervalType) {
		ValvobexDisplayUtils.setProgressBar(this, true);
		// Setting both lists to null empties the list while the new interval loads.
		adapter.setScores(null, null);
		adapter.notifyDataSetChanged();
		// Recorded with each request, so gotUserData reloads the interval last asked for, and an
		// earlier request's answer, for another interval, is dropped.
		lastIntervalType = intervalType;

		new ValvobexProtocolWrapper(new ValvobexEventListener(){
			@Override
			public void gotScores(List<ValvobexScore> topScores, List<ValvobexScore> userArea) {
				// The scores, the list refresh and hiding the progress bar are posted to the UI
				// thread because this callback may run on another thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For example, tapping today (1) and then this week (2) sets
						// lastIntervalType to 2, so today's late answer is ignored.
						if (intervalType != lastIntervalType) {
							return;
						}
						adapter.setScores(topScores, userArea);
						adapter.notifyDataSetChanged();
						ValvobexDisplayUtils.setProgressBar(ValvobexScoresActivity.this, false);
					}
				});
			}
		}).getScores(level, intervalType);
	}

	public void gotApplicationData() {}

	/**
	 * Reloads the interval last asked for so rows reflect the user now known. isConnect is not
	 * used.
	 */
	public void gotUserData(boolean isConnect) {
		// Posted to the UI thread because getScores changes the adapter and the views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getScores(lastIntervalType);
			}
		});
	}

	/**
	 * The remaining observer callbacks need no action on this screen.
	 */
	public void userScoreCoinsUpdated() {}
	public void userCreated() {}
	public void closeButtonClicked() {}
}
