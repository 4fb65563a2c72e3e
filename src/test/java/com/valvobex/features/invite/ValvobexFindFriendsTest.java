/*
 * Exercises the find-friends, invite and suggestions screens end to end. Each test sets the host's
 * Facebook app id, starts the example game, seeds users and follows on a per-instance backend and
 * opens the panel's Invite Friends row. It then launches the activity each click recorded and
 * asserts on list rows, badges and backend replies. Facebook is simulated by opening a session
 * with a JSON graph keyed by request (me, fql, me/friends), so the friend data the screens show
 * comes from connectFacebook's graph. The active session, the agent's app users, the friends
 * controller and the preferences are shared singletons, so stop() resets the session and the app
 * users after every test.
 */
package com.valvobex.features.invite;

import static com.valvobex.ValvobexTestBackend.call;
import static com.valvobex.ValvobexTestBackend.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.valvobex.ValvobexTestBackend;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;

import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.ValvobexBackend;

/**
 * Find friends, invite and suggestions, each started from the panel's Invite Friends row, against
 * the backend stand-in and the Facebook sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexFindFriendsTest {
	/**
	 * JUnit builds a new instance for every test, so each test has its own backend.
	 */
	private final ValvobexBackend backend = ValvobexTestBackend.start();
	private ValvobexExampleGame game;
	private String me;

	@After
	public void stop() {
		backend.stop();
		// Both are static; leaving them set would carry a signed-in Facebook account into the next
		// test.
		Session.setActiveSession(null);
		ValvobexFacebookAgent.instance.getAppUsers().clear();
	}

	@Test
	public void withoutASignedInNetworkBothSectionsOfferConnect() throws Exception {
		// The user stays unnamed, and no Facebook session is opened.
		startGame(false);
		ValvobexFindFriendsRootActivity root = openRoot();
		// The suggestion tests name the user first and see this row; here, with an unnamed user,
		// the test expects it hidden.
		assertEquals(View.GONE, find(root, "id/valvobexSuggestions").getVisibility());
		assertEquals("Connect", connectText(find(root, "id/valvobexFacebook")));
		assertEquals("Connect", connectText(find(root, "id/valvobexTwitter")));

		find(root, "id/valvobexFindFriends").performClick();
		ValvobexFindFriendsActivity screen = ValvobexTestBackend.launch(ValvobexFindFriendsActivity.class, shadowOf(root).getNextStartedActivity()).get();
		ListView list = (ListView) find(screen, "id/valvobexList");
		// Only the two section headers appear: no network is connected, so neither section lists
		// users.
		assertEquals(2, list.getAdapter().getCount());
		assertHeader(list, 0, "Friends from Facebook", "Connect");
		assertHeader(list, 1, "Friends from Twitter", "Connect");

		// The bridge's intent is only inspected and never launched, so no Twitter sign-in happens.
		sectionButton(list, 1).performClick();
		Intent connect = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ValvobexProfileBridge.class.getName(), connect.getComponent().getClassName());
		assertEquals("twitter", connect.getStringExtra("network"));
		assertEquals("login", connect.getStringExtra("action"));
	}

	@Test
	public void facebookFriendsWhoPlayAreFoundFollowedAndCountedInTheBadge() throws Exception {
		startGame(true);
		// Facebook ids 1001 and 1002 match the fql entries in connectFacebook's graph, so both
		// backend users are found as friends who play.
		String robin = socialUser("Robin", 1001), sam = socialUser("Sam", 1002);
		ValvobexFindFriendsRootActivity root = connectFacebook();
		// The two unfollowed friends show up as the same count in three badges: the root's row,
		// the activation button and the panel's Invite Friends row.
		ValvobexTestBackend.waitFor(() -> ValvobexFriendsController.instance.getUnfollowedUsersNumber() == 2);
		ValvobexTestBackend.waitFor(() -> "2".equals(((TextView) find(find(root, "id/valvobexFindFriends"), "id/valvobexBadge")).getText().toString()));
		// Connect hides once Facebook is connected.
		ValvobexTestBackend.waitFor(() -> find(find(root, "id/valvobexFacebook"), "id/valvobexFollow").getVisibility() == View.GONE);
		// The test reads the activation button's second child as its badge text.
		TextView activationBadge = (TextView) game.activationButton.getChildAt(1);
		ValvobexTestBackend.waitFor(() -> "2".equals(activationBadge.getText().toString()));
		ListView panel = (ListView) find(game, "id/valvobexPanelLayout");
		assertEquals("2", ((TextView) find(panel.getAdapter().getView(ValvobexTestBackend.panelRow(game, "Invite Friends"), null, panel), "id/valvobexPanelItemBadge")).getText().toString());

		find(root, "id/valvobexFindFriends").performClick();
		ValvobexFindFriendsActivity screen = ValvobexTestBackend.launch(ValvobexFindFriendsActivity.class, shadowOf(root).getNextStartedActivity()).get();
		ListView list = (ListView) find(screen, "id/valvobexList");
		// The rows are the Facebook header, two friends and the Twitter header: four in all.
		assertEquals(4, list.getAdapter().getCount());
		assertHeader(list, 0, "Friends from Facebook", "Follow all");
		assertEquals("Robin", rowText(list, 1, "id/valvobexUserItemUserName"));
		assertEquals("Sam", rowText(list, 2, "id/valvobexUserItemUserName"));
		assertHeader(list, 3, "Friends from Twitter", "Connect");

		// Following one friend drops the count to 1; Follow all then follows the rest, bringing it
		// to 0.
		find(list.getAdapter().getView(1, null, list), "id/valvobexUserItemFollow").performClick();
		ValvobexTestBackend.waitFor(() -> ValvobexFriendsController.instance.getUnfollowedUsersNumber() == 1);
		sectionButton(list, 0).performClick();
		ValvobexTestBackend.waitFor(() -> ValvobexFriendsController.instance.getUnfollowedUsersNumber() == 0);
		// Sets compare the ids without regard to the backend's order.
		assertEquals(new TreeSet<>(Arrays.asList(robin, sam)), new TreeSet<>(Arrays.asList(followedIds().split(","))));
		// Row 2, Sam's, must show Following after Follow all.
		assertEquals("Following", ((TextView) find(list.getAdapter().getView(2, null, list), "id/valvobexFollowText")).getText().toString());
	}

	@Test
	public void inviteListsTheFacebookFriendsAndOpensTheFeedDialogForOne() throws Exception {
		startGame(true);
		ValvobexFindFriendsRootActivity root = connectFacebook();
		// Waiting for Connect to hide confirms that the sign-in finished.
		ValvobexTestBackend.waitFor(() -> find(find(root, "id/valvobexFacebook"), "id/valvobexFollow").getVisibility() == View.GONE);

		find(root, "id/valvobexFacebook").performClick();
		Intent intent = shadowOf(root).getNextStartedActivity();
		assertEquals("facebook", intent.getStringExtra("network"));
		ValvobexInviteActivity invite = ValvobexTestBackend.launch(ValvobexInviteActivity.class, intent).get();
		ListView list = (ListView) find(invite, "id/valvobexList");
		// The graph lists Robin, Dana and Tom, yet Dana comes first, so the test expects the
		// invite list ordered by name.
		ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(View.GONE, find(invite, "id/valvobexProgress").getVisibility());
		assertEquals("Facebook Friends", ((TextView) find(invite, "id/valvobexTitleText")).getText().toString());
		assertEquals("Dana Lee", rowText(list, 0, "id/scringoListItemText1"));
		assertEquals("Robin Hill", rowText(list, 1, "id/scringoListItemText1"));

		((EditText) find(invite, "id/valvobexSearch")).setText("hi");
		// Runs the filter work posted to the main looper before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Robin Hill", ((TextView) find(row, "id/scringoListItemText1")).getText().toString());
		assertEquals("Invite", ((TextView) find(row, "id/valvobexFollowText")).getText().toString());
		find(row, "id/valvobexListItemFollow").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is captured first, and the looper is then idled so it can finish showing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		// The first TextView in the dialog's content holds the story, which must contain
		// details?id= followed by the package name.
		TextView story = firstText(dialog.findViewById(android.R.id.content));
		assertTrue(story.getText().toString(), story.getText().toString().contains("details?id=" + invite.getPackageName()));
	}

	@Test
	public void inviteWithNoFacebookFriendsShowsAnEmptyListAndEndsItsProgress() throws Exception {
		startGame(true);
		ValvobexFindFriendsRootActivity root = connectFacebook();
		ValvobexTestBackend.waitFor(() -> find(find(root, "id/valvobexFacebook"), "id/valvobexFollow").getVisibility() == View.GONE);
		// Reopening the session after connecting, now with an empty me/friends reply, makes the
		// invite list load no friends.
		Session.openActiveSession(RuntimeEnvironment.getApplication(), new JSONObject().put("me/friends", new JSONObject().put("data", new JSONArray())));

		find(root, "id/valvobexFacebook").performClick();
		ValvobexInviteActivity invite = ValvobexTestBackend.launch(ValvobexInviteActivity.class, shadowOf(root).getNextStartedActivity()).get();
		// The progress view must still go away when the reply holds no friends.
		ValvobexTestBackend.waitFor(() -> find(invite, "id/valvobexProgress").getVisibility() == View.GONE);
		assertEquals(0, ((ListView) find(invite, "id/valvobexList")).getAdapter().getCount());
	}

	@Test
	public void suggestionsListTheBackendsUsersAndFollowOneOrAll() throws Exception {
		startGame(true);
		String robin = backend.createUser("Robin"), sam = backend.createUser("Sam"), kim = backend.createUser("Kim");
		// Robin ends with two followers, Sam one and Kim none, and the test expects suggestions in
		// that order.
		follow(sam, robin);
		follow(kim, robin);
		follow(kim, sam);
		ValvobexFindFriendsRootActivity root = openRoot();
		View row = find(root, "id/valvobexSuggestions");
		assertEquals(View.VISIBLE, row.getVisibility());
		row.performClick();
		ValvobexSuggestionsActivity screen = ValvobexTestBackend.launch(ValvobexSuggestionsActivity.class, shadowOf(root).getNextStartedActivity()).get();
		ListView list = (ListView) find(screen, "id/valvobexList");
		ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, find(screen, "id/valvobexFollowAllLayout").getVisibility());
		// The button text carries the number of suggested users.
		assertEquals("Follow all 3 people", ((Button) find(screen, "id/valvobexFollowAll")).getText().toString());
		assertEquals("Robin", rowText(list, 0, "id/scringoListItemText1"));
		assertEquals("2 followers", rowText(list, 0, "id/scringoListItemText2"));
		assertEquals("Kim", rowText(list, 2, "id/scringoListItemText1"));

		// Following Robin first and then tapping Follow all must still end with three distinct
		// ids, so Robin is not followed twice.
		find(list.getAdapter().getView(0, null, list), "id/valvobexListItemFollow").performClick();
		ValvobexTestBackend.waitFor(() -> followedIds().equals(robin));
		find(screen, "id/valvobexFollowAll").performClick();
		ValvobexTestBackend.waitFor(() -> followedIds().split(",").length == 3);
		assertEquals(new TreeSet<>(Arrays.asList(robin, sam, kim)), new TreeSet<>(Arrays.asList(followedIds().split(","))));
		// The local following count must catch up with the backend's three.
		ValvobexTestBackend.waitFor(() -> ValvobexPreferences.instance.user.numFollowing == 3);
	}

	@Test
	public void suggestionsWithNoOtherUsersShowTheNoUsersNote() throws Exception {
		startGame(true);
		ValvobexFindFriendsRootActivity root = openRoot();
		find(root, "id/valvobexSuggestions").performClick();
		ValvobexSuggestionsActivity screen = ValvobexTestBackend.launch(ValvobexSuggestionsActivity.class, shadowOf(root).getNextStartedActivity()).get();
		// With no other users, only the note shows, and the list and the Follow all bar stay
		// hidden.
		ValvobexTestBackend.waitFor(() -> find(screen, "id/valvobexSuggestionsNoUsersLayout").getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, find(screen, "id/valvobexSuggestionsLayout").getVisibility());
		assertEquals(View.GONE, find(screen, "id/valvobexFollowAllLayout").getVisibility());
	}

	// ---------------------------------------------------------------------------------------------

	private void startGame(boolean named) throws Exception {
		// The host app declares its Facebook app id, which the Facebook agent needs to be enabled.
		Bundle metaData = new Bundle();
		metaData.putString("com.facebook.sdk.ApplicationId", "valvobex-example");
		// Placed in the package info before startGame, so the metadata is present from the game's
		// first start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.valvobex").applicationInfo.metaData = metaData;
		game = ValvobexTestBackend.startGame();
		me = ValvobexPreferences.instance.userInfo.userId;
		// Only named users are given a name at the backend; the unnamed case shows the screens
		// without one.
		if (named)
			ValvobexTestBackend.nameUser(backend, "Alex");
	}

	/** Opens the panel and taps its Invite Friends row. */
	private ValvobexFindFriendsRootActivity openRoot() throws Exception {
		return ValvobexTestBackend.openFromPanel(game, "Invite Friends", ValvobexFindFriendsRootActivity.class);
	}

	/**
	 * The test signs in to Facebook (the stand-in opens no session by itself), then taps the
	 * Facebook row's Connect button and runs the bridge it starts.
	 */
	private ValvobexFindFriendsRootActivity connectFacebook() throws Exception {
		// The graph answers three requests. me is the signed-in user, fql lists the friends who
		// play (1001, 1002), and me/friends is the full friend list with pictures; 1001 appears in
		// both lists.
		JSONObject graph = new JSONObject()
				.put("me", new JSONObject().put("id", "1000").put("first_name", "Alex").put("last_name", "Doe"))
				.put("fql", new JSONObject().put("data", new JSONArray()
						.put(new JSONObject().put("uid", "1001").put("first_name", "Robin").put("last_name", "Hill"))
						.put(new JSONObject().put("uid", "1002").put("first_name", "Sam").put("last_name", "Stone"))))
				.put("me/friends", new JSONObject().put("data", new JSONArray()
						.put(new JSONObject().put("id", "1001").put("first_name", "Robin").put("last_name", "Hill").put("picture", picture("336699")))
						.put(new JSONObject().put("id", "1003").put("first_name", "Dana").put("last_name", "Lee").put("picture", picture("993366")))
						.put(new JSONObject().put("id", "1004").put("first_name", "Tom").put("last_name", "Ray").put("picture", picture("669933")))));
		// The session is opened before Connect is tapped, so the bridge finds a signed-in account.
		Session.openActiveSession(RuntimeEnvironment.getApplication(), graph);
		ValvobexFindFriendsRootActivity root = openRoot();
		find(find(root, "id/valvobexFacebook"), "id/valvobexFollow").performClick();
		Intent intent = shadowOf(root).getNextStartedActivityForResult().intent;
		assertEquals(ValvobexProfileBridge.class.getName(), intent.getComponent().getClassName());
		ValvobexProfileBridge bridge = ValvobexTestBackend.launch(ValvobexProfileBridge.class, intent).get();
		// Two waits: first for the bridge to finish, then for the preferences to record the
		// connection.
		ValvobexTestBackend.waitFor(() -> bridge.isFinishing());
		ValvobexTestBackend.waitFor(() -> ValvobexPreferences.isConnectedToFacebook());
		return root;
	}

	private JSONObject picture(String color) throws Exception {
		// Picture URLs point at the local backend's port, so image loads stay inside the test.
		return new JSONObject().put("data", new JSONObject().put("url", "http://127.0.0.1:" + backend.getPort() + "/gen/" + color + ".png"));
	}

	/** A backend user signed in with that Facebook id. */
	private String socialUser(String name, long facebookId) throws Exception {
		String userId = backend.createUser(name);
		// Links the backend user to that Facebook id, so a friend lookup by the id finds this
		// user.
		call(backend, "connectSocial&appId=" + ValvobexPreferences.appId + "&userId=" + userId + "&method=2&value=" + facebookId);
		return userId;
	}

	private void follow(String userId, String otherUserId) throws Exception {
		call(backend, "favoriteAdd&appId=" + ValvobexPreferences.appId + "&userId=" + userId + "&otherUserId=" + otherUserId);
	}

	/** The ids the user follows at the backend, in the backend's order. */
	private String followedIds() throws Exception {
		// Asks for the users that me follows, with me as both the viewing user and the subject.
		JSONArray users = call(backend, "getOtherFavorites&appId=" + ValvobexPreferences.appId + "&userId=" + me + "&otherAppId="
				+ ValvobexPreferences.appId + "&otherUserId=" + me + "&direction=1").getJSONArray("users");
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < users.length(); i++)
			ids.append(i == 0 ? "" : ",").append(users.getJSONObject(i).getString("userId"));
		return ids.toString();
	}

	private static String connectText(View listItem) {
		View button = find(listItem, "id/valvobexFollow");
		// The button must be visible for its text to count.
		assertEquals(View.VISIBLE, button.getVisibility());
		return ((TextView) find(button, "id/valvobexFollowText")).getText().toString();
	}

	private static String rowText(ListView list, int row, String id) {
		return ((TextView) find(list.getAdapter().getView(row, null, list), id)).getText().toString();
	}

	private static Button sectionButton(ListView list, int row) {
		return (Button) find(list.getAdapter().getView(row, null, list), "id/valvobexUserSectionSectionButton");
	}

	private static void assertHeader(ListView list, int row, String title, String button) {
		View view = list.getAdapter().getView(row, null, list);
		assertEquals(View.VISIBLE, find(view, "id/valvobexUserSectionSection").getVisibility());
		assertEquals(title, ((TextView) find(view, "id/valvobexUserSectionSectionText")).getText().toString());
		assertEquals(button, sectionButton(list, row).getText().toString());
	}

	/**
	 * Depth-first search for the first TextView in the tree; returns null when there is none.
	 */
	private static TextView firstText(View view) {
		if (view instanceof TextView)
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = firstText(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
