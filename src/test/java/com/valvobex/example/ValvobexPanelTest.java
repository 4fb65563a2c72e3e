/*
 * Drives the example game under Robolectric against a backend that each test starts and then
 * stops, and checks the panel the game opens. The first test reads each panel row's label by
 * building the row views from the list adapter. It then taps rows and reads which screen the game
 * started. The second test has the backend send the current user a message. It then waits until
 * the update loop shows the message as a count badge on the activation button and on the Inbox
 * row.
 */
package com.valvobex.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.quiz.ValvobexQuizIntroActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexPanelTest {
	/**
	 * Started when JUnit builds the test instance, so each test gets its own backend; stop() runs
	 * after every test, passed or failed, and shuts it down.
	 */
	private final ValvobexBackend backend = ValvobexTestBackend.start();

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void opensWithTheEnabledFeaturesAndATapStartsTheFeatureScreen() throws Exception {
		ValvobexExampleGame game = ValvobexTestBackend.startGame();
		ValvobexTestBackend.openPanel(game);

		ListView rows = (ListView) game.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		String[] texts = new String[rows.getAdapter().getCount()];
		for (int i = 0; i < texts.length; i++) {
			// Passing null as the recycled view makes the adapter inflate a fresh row for each
			// position, so no text carries over from an earlier row.
			View row = rows.getAdapter().getView(i, null, rows);
			texts[i] = ((TextView) row.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemText"))).getText().toString();
		}
		// Radar is left out: Robolectric grants no location permission.
		assertEquals(Arrays.asList("Activity", "Inbox", "Chat Rooms", "Invite Friends", "Quiz", "Leaderboard", "Feedback", "More Apps", "News"),
				Arrays.asList(texts));
		assertEquals(View.VISIBLE, game.findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfile")).getVisibility());

		// Position 0 is "Activity" in the order asserted above, which starts the feed screen;
		// position 4 is "Quiz", which starts the quiz intro screen.
		rows.performItemClick(null, 0, 0);
		Intent feed = shadowOf(game).getNextStartedActivity();
		assertEquals(ValvobexFeedActivity.class.getName(), feed.getComponent().getClassName());
		rows.performItemClick(null, 4, 0);
		assertEquals(ValvobexQuizIntroActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMessageFromTheUpdateLoopRaisesTheInboxAndActivationBadges() throws Exception {
		final ValvobexExampleGame game = ValvobexTestBackend.startGame();
		String friend = backend.createUser("Robin");
		backend.sendMessage(friend, ValvobexPreferences.instance.userInfo.userId, "Hi there");

		// Child 1 of the activation button is its count badge; it only turns visible once the
		// message has come in through the update loop, so the test polls for that.
		final TextView badge = (TextView) game.activationButton.getChildAt(1);
		ValvobexTestBackend.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		ListView rows = (ListView) game.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		// Row 1 is "Inbox" in the panel order the first test asserts.
		View inboxRow = rows.getAdapter().getView(1, null, rows);
		TextView inboxBadge = (TextView) inboxRow.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemBadge"));
		assertEquals(View.VISIBLE, inboxBadge.getVisibility());
		assertEquals("1", inboxBadge.getText().toString());
	}
}
