/*
 * Quiz landing screen that shows the user's score and coins from the shared preferences. It links
 * to the coin store, the scores screen and the quiz list, and toggles a mute setting that is saved
 * at once. It registers as a controller observer in onCreate and unregisters in onDestroy, so
 * between those points userScoreCoinsUpdated can refresh the two numbers. onResume refreshes them
 * again when the user comes back from a screen it opened.
 */
package com.valvobex.features.quiz;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.Valvobex;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.features.ValvobexProfileFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.scores.ValvobexScoresActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexQuizIntroActivity extends ValvobexProfileFeatureActivity implements ValvobexControllerObserver {
    
	private ValvobexTitleBar titleBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(ValvobexResources.getResourceId("layout/valvobex_quiz_intro"));

		titleBar = initTitleBar();		
		titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_play_quiz")));
		
		// Builds for the Amazon store hide both the coin store link and its layout, so no purchase
		// path is offered there.
		if(ValvobexPreferences.instance.builtForStore == Valvobex.ValvobexBuiltForStore.AMAZON) {
			findViewById(ValvobexResources.getResourceId("id/scringoLayout4")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/scringoText4")).setVisibility(View.GONE);
		}

		TextView scoreText = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoText1"));
		// Math.round turns the score into a whole number, so 12.6 shows as 13, and joining it with
		// an empty string turns it into text.
		scoreText.setText("" + Math.round(ValvobexPreferences.instance.user.score));

		TextView coinsText = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoText2"));
		coinsText.setText("" + ValvobexPreferences.instance.user.coins);

		TextView storeLink = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoText4"));
		storeLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexQuizIntroActivity.this, ValvobexQuizStoreActivity.class);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);				
			}
		});

		TextView scoresLink = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoText5"));
		scoresLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexQuizIntroActivity.this, ValvobexScoresActivity.class);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);				
			}			
		});

		setSoundsView();
		
		LinearLayout layoutSound = (LinearLayout)findViewById(ValvobexResources.getResourceId("id/scringoText6"));
		layoutSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the saved flag and writes the preferences before redrawing, so the icon
				// matches the stored value.
				ValvobexPreferences.instance.userInfo.playQuizOnMute = !ValvobexPreferences.instance.userInfo.playQuizOnMute;
				ValvobexPreferences.instance.write();
				setSoundsView();
			}			
		});
		
		View moreLayout = findViewById(ValvobexResources.getResourceId("id/valvobexMore"));
		moreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexQuizIntroActivity.this, ValvobexQuizzesActivity.class);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);				
			}
		});

		// Only in debug mode, warns when the store is not ready or when the 100 or 500 coin
		// products have no details; the dialog's button just closes it.
		if(ValvobexController.getDebugMode()) {
			boolean quizzesDatesNotSet = !ValvobexQuizStoreController.instance.isStoreReady()
					|| ValvobexQuizStoreController.instance.getProductByKey("valvobex.coins.100") == null
					|| ValvobexQuizStoreController.instance.getProductByKey("valvobex.coins.500") == null;
			if(quizzesDatesNotSet) {
				ValvobexDisplayUtils.displayYesNoDialog(this,
						getString(ValvobexResources.getResourceId("string/valvobex_text_quizzes_not_ready_title")),
						getString(ValvobexResources.getResourceId("string/valvobex_text_quizzes_not_ready_message")),
						null,
						getString(ValvobexResources.getResourceId("string/valvobex_text_ok")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						});
			}
		}

		// Registered after the views exist so callbacks find the text views; onDestroy removes it
		// so that a finished screen gets no updates.
		ValvobexController.registerObserver(this);
		
		setProfileButton(titleBar);
	}

	/**
	 * Picks the sound-on or sound-off icon from the mute flag; it runs at start and again after
	 * each toggle.
	 */
	private void setSoundsView() {
		String resDrawable = "drawable/valvobex_soundson";
		if(ValvobexPreferences.instance.userInfo.playQuizOnMute)
			resDrawable = "drawable/valvobex_soundsoff";
		ImageView imageView = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexSoundImage"));
		imageView.setImageResource(ValvobexResources.getResourceId(resDrawable));
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
		ValvobexController.unregisterObserver(this);
	}

	/**
	 * The other observer callbacks need no action on this screen.
	 */
	@Override
	public void gotApplicationData() { }

	@Override
	public void gotUserData(boolean isConnect) { }

	@Override
	public void closeButtonClicked() { }

	@Override
	public void userCreated() { }
	
	@Override
	protected void onResume() {
		// Refreshes score and coins each time the screen returns to the front, for example after
		// buying coins in the store it started.
		super.onResume();

		((TextView)findViewById(ValvobexResources.getResourceId("id/scringoText1"))).setText("" + Math.round(ValvobexPreferences.instance.user.score));		
		((TextView)findViewById(ValvobexResources.getResourceId("id/scringoText2"))).setText("" + ValvobexPreferences.instance.user.coins);
	}

	@Override
	public void userScoreCoinsUpdated() {
		// Posted with runOnUiThread so the text views change on the UI thread, whichever thread
		// delivers the callback.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				((TextView)findViewById(ValvobexResources.getResourceId("id/scringoText1"))).setText("" + Math.round(ValvobexPreferences.instance.user.score));		
				((TextView)findViewById(ValvobexResources.getResourceId("id/scringoText2"))).setText("" + ValvobexPreferences.instance.user.coins);
			}
		});
	}
	
}
