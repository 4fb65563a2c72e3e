/*
 * Robolectric tests that open the feedback menu from the game's panel, go on to the talk-to-us
 * form, and check what reaches the backend's owner inbox and which dialog follows.
 * openFeedbackMenu and openForm each assert which activity was started before launching it, so a
 * wrong route fails early. send fills the form, taps Done and waits for the dialog that sending
 * shows. The last test changes the app data's share flags and launches a new menu to check which
 * rows are hidden.
 */
package com.valvobex.features.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexFeedbackTest {
	private final ValvobexBackend backend = ValvobexTestBackend.start();

	@After
	public void stop() {
		backend.stop();
	}

	private static int id(String name) {
		return ValvobexResources.getResourceId(name);
	}

	/** Starts the game, taps the panel's Feedback row and opens the feedback menu it starts. */
	private ValvobexFeedbackRootActivity openFeedbackMenu() throws Exception {
		// The game starts without an intent; the wait covers initialisation and a known user
		// before the panel is used.
		final ValvobexExampleGame game = ValvobexTestBackend.launch(ValvobexExampleGame.class, null).get();
		ValvobexTestBackend.waitFor(() -> game.initCompleted && ValvobexPreferences.instance.user != null);
		game.activationButton.performClick();
		ListView rows = (ListView) game.findViewById(id("id/valvobexPanelLayout"));
		// Panel position 6 is the row whose intent is expected to start the feedback menu.
		rows.performItemClick(null, 6, 0);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(ValvobexFeedbackRootActivity.class.getName(), intent.getComponent().getClassName());
		return ValvobexTestBackend.launch(ValvobexFeedbackRootActivity.class, intent).get();
	}

	/** Taps "talk to us" in the menu and opens the form it starts. */
	private ValvobexFeedbackActivity openForm(ValvobexFeedbackRootActivity menu) {
		// The click goes to the row's inner list-item layout.
		menu.findViewById(id("id/valvobexFeedbackRootTalkToUs")).findViewById(id("id/valvobexListItemLayout")).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(ValvobexFeedbackActivity.class.getName(), intent.getComponent().getClassName());
		return ValvobexTestBackend.launch(ValvobexFeedbackActivity.class, intent).get();
	}

	private Dialog send(ValvobexFeedbackActivity form, String text) throws Exception {
		((EditText) form.findViewById(id("id/valvobexFeedbackEditText"))).setText(text);
		form.findViewById(id("id/valvobexDone")).performClick();
		// Sending is asynchronous, so the wait lasts until a dialog exists and is showing.
		ValvobexTestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void anEmptyMessageIsRefusedAndABugReportReachesTheOwnerWithTheThankYouDialog() throws Exception {
		ValvobexFeedbackActivity form = openForm(openFeedbackMenu());
		form.findViewById(id("id/valvobexDone")).performClick();
		// Idling the main looper for a second gives any delayed dialog time to appear; none may.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowDialog.getLatestDialog());

		// The rating row starts at 5 stars; hidden on the bug tab, it is not sent.
		form.findViewById(id("id/scringoRateUsStar3")).performClick();
		form.findViewById(id("id/valvobexFeedbackReportBug")).performClick();
		assertEquals(View.GONE, form.findViewById(id("id/valvobexFeedbackRateUsLayout")).getVisibility());
		Dialog dialog = send(form, "The score resets");

		List<JSONObject> sent = backend.getMessagesTo(ValvobexBackend.OWNER);
		// Exactly one message reaches the owner.
		assertEquals(1, sent.size());
		assertEquals(ValvobexPreferences.instance.userInfo.userId, sent.get(0).getString("from"));
		assertEquals("The score resets", sent.get(0).getString("message"));
		// The bug tab sends message type 2; the five-star test below gets type 4.
		assertEquals(2, sent.get(0).getInt("messageType"));
		assertEquals(0, sent.get(0).getInt("rating"));
		// After a bug report the thank-you dialog hides the rate-us button.
		assertEquals(View.GONE, dialog.findViewById(id("id/valvobexRateUsButton")).getVisibility());
		dialog.findViewById(id("id/valvobexClose")).performClick();
		assertTrue(form.isFinishing());
		// Closing the dialog finishes the form with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	@Test
	public void aFiveStarMessageAsksForAStoreRatingThatOpensTheStore() throws Exception {
		ValvobexFeedbackActivity form = openForm(openFeedbackMenu());
		form.findViewById(id("id/scringoRateUsStar5")).performClick();
		Dialog dialog = send(form, "Love it");

		JSONObject sent = backend.getMessagesTo(ValvobexBackend.OWNER).get(0);
		// A five-star message is sent with type 4 and rating 5, and its dialog shows the rate-us
		// button.
		assertEquals(4, sent.getInt("messageType"));
		assertEquals(5, sent.getInt("rating"));
		assertEquals(View.VISIBLE, dialog.findViewById(id("id/valvobexRateUsButton")).getVisibility());
		dialog.findViewById(id("id/valvobexRateUsButton")).performClick();
		Intent store = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The button opens the store page for this package through an ACTION_VIEW intent.
		assertEquals("market://details?id=" + form.getPackageName(), store.getDataString());
	}

	@Test
	public void theShareRowsShowOnlyWhereTheAppDataEnablesThem() throws Exception {
		ValvobexFeedbackRootActivity menu = openFeedbackMenu();
		assertEquals(View.VISIBLE, menu.findViewById(id("id/valvobexFeedbackRootFacebook")).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(id("id/valvobexFeedbackRootTwitter")).getVisibility());

		ValvobexPreferences.instance.applicationData.enableShareFacebook = false;
		ValvobexPreferences.instance.applicationData.enableShareTwitter = false;
		// After the flags are changed, a new menu is launched rather than checking the open one.
		menu = ValvobexTestBackend.launch(ValvobexFeedbackRootActivity.class, new Intent()).get();
		assertEquals(View.GONE, menu.findViewById(id("id/valvobexFeedbackRootFacebook")).getVisibility());
		assertEquals(View.GONE, menu.findViewById(id("id/valvobexFeedbackRootTwitter")).getVisibility());
		// The talk-to-us row stays visible whatever the share flags are.
		assertEquals(View.VISIBLE, menu.findViewById(id("id/valvobexFeedbackRootTalkToUs")).getVisibility());
	}
}
