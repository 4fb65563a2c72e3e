/*
 * Acts as a host game for the tests: it shows a plain screen, creates Valvobex with a handler that
 * records what the SDK reports, and adds a button that opens the SDK's menu. Public fields let
 * tests check the results: initCompleted after init, and events in arrival order as "post:" or
 * "menu:" plus the id. Lifecycle, back and result callbacks are passed on, so the SDK follows the
 * activity's state.
 */
package com.valvobex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvobex.Valvobex;
import com.valvobex.ValvobexActivationButton;
import com.valvobex.ValvobexEventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: a game screen that creates Valvobex, with a button that opens its panel, and
 * forwards onStart, onStop, back and activity results to it.
 */
public class ValvobexExampleGame extends Activity {
	public Valvobex valvobex;
	public ValvobexActivationButton activationButton;
	public boolean initCompleted;
	public final List<String> events = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView game = new TextView(this);
		game.setText("The game");
		setContentView(game);

		valvobex = new Valvobex(this, new ValvobexEventHandler() {
			@Override
			public void onInitCompleted() {
				initCompleted = true;
			}

			@Override
			public void onPostItemClicked(String actionId) {
				events.add("post:" + actionId);
			}

			@Override
			public void onMenuItemClicked(String eventId) {
				events.add("menu:" + eventId);
			}
		});
		activationButton = new ValvobexActivationButton(this, null);
		activationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				valvobex.openMenu();
			}
		});
		// addContentView layers the button over the game view in the top-right corner.
		addContentView(activationButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		valvobex.setActivationButton(activationButton);
	}

	@Override
	protected void onStart() {
		super.onStart();
		valvobex.onStart();
	}

	@Override
	protected void onStop() {
		// Valvobex hears of the stop before the activity's own handling, while in onStart it hears
		// after it.
		valvobex.onStop();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back reaches the activity only when Valvobex has not used it, e.g. to close an open
		// panel.
		if (!valvobex.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		valvobex.onActivityResult(requestCode, resultCode, data);
	}
}
