/*
 * Robolectric tests of the user profile screen. Each test opens the example game's panel through
 * the base class, launches the profile for another user or for the signed-in user, and waits with
 * waitFor for the asynchronous backend answers before it asserts. The checks cover the follow bar,
 * the follow toggle, and block, unblock and report through the more menu. confirmMore chains three
 * dialogs: the menu, the yes/no question and the check message. Every dialog lookup uses
 * ShadowDialog.getLatestDialog, so the steps only work in the order the screen opens the dialogs.
 */
package com.valvobex.features.profile;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ValvobexProfileTest extends ValvobexProfileTestBase {

	/**
	 * The follow state is read only from this label, which callers compare with the follow or
	 * following string resources.
	 */
	private static String followText(ValvobexProfileActivity profile) {
		return text(profile, "valvobexFollowText");
	}

	/** Opens the more menu, taps the button and confirms; returns the check dialog's text. */
	private static String confirmMore(ValvobexProfileActivity profile, String button, String expectedTitle, String expectedPrompt) throws Exception {
		// The more menu opens as a dialog, so the click must come before the action button is
		// looked up in the latest dialog.
		profile.findViewById(id("valvobexMore")).performClick();
		Button action = (Button) ShadowDialog.getLatestDialog().findViewById(id(button));
		assertEquals(expectedTitle, action.getText().toString());
		action.performClick();
		assertEquals(expectedPrompt, dialogText());
		// Yes sends the request. The check dialog appears only after the answer arrives, so the
		// wait below polls until the latest dialog contains the check text view.
		ShadowDialog.getLatestDialog().findViewById(id("valvobexYesNoYes")).performClick();
		ValvobexTestBackend.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(id("valvobexCheckText")) != null);
		Dialog check = ShadowDialog.getLatestDialog();
		String text = ((TextView) check.findViewById(id("valvobexCheckText"))).getText().toString();
		// Dismissed so that it no longer shows; the next call opens new dialogs and reads them as
		// the latest ones.
		check.dismiss();
		return text;
	}

	@Test
	public void anotherUsersProfileShowsTheirPostsAndFollowsBlocksAndReports() throws Exception {
		ValvobexExampleGame game = openPanel();
		signUpByEmail("Alex", "alex@example.com", "secret");
		String robin = backend.createUser("Robin");
		call("sendFeed2&userId=" + robin + "&message=Hello+from+Robin");

		// The "user" extra carries Robin's identifier in this app's id space, so the profile
		// belongs to someone other than the signed-in Alex.
		Intent intent = new Intent(game, ValvobexProfileActivity.class).putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.appId, robin));
		final ValvobexProfileActivity profile = ValvobexTestBackend.launch(ValvobexProfileActivity.class, intent).get();
		final ListView posts = (ListView) profile.findViewById(id("valvobexList"));
		ValvobexTestBackend.waitFor(() -> "Robin".equals(text(profile, "valvobexUserName")) && posts.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, profile.findViewById(id("valvobexFollowBar")).getVisibility());
		assertEquals(string("valvobex_text_follow_button"), followText(profile));

		// Each tap flips the state on the backend, and the label changes only after the answer.
		// Two taps go from follow to following and back, each with its own wait.
		profile.findViewById(id("valvobexFollow")).performClick();
		ValvobexTestBackend.waitFor(() -> string("valvobex_text_following_button").equals(followText(profile)));
		profile.findViewById(id("valvobexFollow")).performClick();
		ValvobexTestBackend.waitFor(() -> string("valvobex_text_follow_button").equals(followText(profile)));

		// The same block button flips between block and unblock. The second call expects the
		// unblock title and message only because the first call blocked, so these calls must keep
		// this order.
		assertEquals(string("valvobex_text_blocked_title"), confirmMore(profile, "valvobexBlock",
				string("valvobex_text_block_user_title"), string("valvobex_text_block_user_message")));
		assertEquals(string("valvobex_text_unblocked_title"), confirmMore(profile, "valvobexBlock",
				string("valvobex_text_unblock_user_title"), string("valvobex_text_unblock_user_message")));
		assertEquals(string("valvobex_text_reported_title"), confirmMore(profile, "valvobexReport",
				string("valvobex_text_report_user_title"), string("valvobex_text_report_user_message")));
	}

	@Test
	public void aFollowersUpdateWhileTheUserIsFetchedWaitsForTheUser() throws Exception {
		ValvobexExampleGame game = openPanel();
		String robin = backend.createUser("Robin");
		// Answers are held, so the user fetch the profile starts is still pending when the
		// followers observers are notified at 81. After the release, the test passes only if the
		// fetched name still reaches the screen.
		backend.holdAnswers();
		Intent intent = new Intent(game, ValvobexProfileActivity.class).putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.appId, robin));
		final ValvobexProfileActivity profile = ValvobexTestBackend.launch(ValvobexProfileActivity.class, intent).get();
		ValvobexFriendsController.notifyFollowersObservers();
		backend.releaseAnswers();
		ValvobexTestBackend.waitFor(() -> "Robin".equals(text(profile, "valvobexUserName")));
	}

	@Test
	public void theOwnProfileHasNoFollowBarAndNoMoreMenu() throws Exception {
		ValvobexExampleGame game = openPanel();
		signUpByEmail("Alex", "alex@example.com", "secret");
		// This only asks to start the profile screen; open then takes that started intent and
		// launches the activity.
		ValvobexActionUtils.openUserProfile(game, ValvobexPreferences.instance.user);
		final ValvobexProfileActivity profile = open(game, ValvobexProfileActivity.class);
		ValvobexTestBackend.waitFor(() -> "Alex".equals(text(profile, "valvobexUserName")));
		// On the user's own profile the follow bar and the more menu are gone and the dash is
		// shown.
		assertEquals(View.GONE, profile.findViewById(id("valvobexFollowBar")).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(id("valvobexDash")).getVisibility());
		assertEquals(View.GONE, profile.findViewById(id("valvobexMore")).getVisibility());
	}
}
