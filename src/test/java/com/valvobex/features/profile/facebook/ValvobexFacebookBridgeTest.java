/*
 * Tests the profile bridge's Facebook path. In these tests Session.openActiveSession takes a JSON
 * object, and its "me" entry is the profile the bridge then reads, as the assertions on id 1001
 * and the names show. Without a session the login fails, and with an empty object the profile
 * request fails; both end the bridge cancelled with the user still anonymous. An id nobody holds
 * signs the user up by that id. An id Robin holds makes the bridge ask a yes/no question: no
 * cancels, and yes moves the id to the signed-in user. The @After method clears the active session
 * so that no test sees another test's session.
 */
package com.valvobex.features.profile.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.valvobex.ValvobexTestBackend;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexProfileTestBase;
import com.valvobex.general.ValvobexPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ValvobexFacebookBridgeTest extends ValvobexProfileTestBase {

	/** A Facebook user the test signs in as, through the stand-in's own session opener. */
	private static void openSession(Activity activity) throws Exception {
		// Id 1001 with first and last name. The panel later shows "Fiona B.", the first name and
		// the last initial, while the full names are stored separately in userInfo.
		Session.openActiveSession(activity, new JSONObject("{\"me\": {\"id\": \"1001\", \"first_name\": \"Fiona\", \"last_name\": \"Banks\","
				+ " \"gender\": \"female\", \"location\": {\"name\": \"Oslo\"}}, \"fql\": {\"data\": []}}"));
	}

	@After
	public void closeSession() {
		Session.setActiveSession(null);
	}

	@Test
	public void withoutASessionTheFailedLoginEndsTheBridgeCancelled() throws Exception {
		ValvobexExampleGame game = openPanel();
		final ValvobexProfileBridge bridge = tapAndOpen(game, "valvobexConnectFacebook", ValvobexProfileBridge.class);
		ValvobexTestBackend.waitFor(() -> bridge.isFinishing());
		// No session was opened, so the bridge's own login ends in CLOSED_LOGIN_FAILED.
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bridge).getResultCode());
		assertTrue(ValvobexPreferences.instance.user.isAnonymous());
	}

	@Test
	public void aProfileRequestThatFailsEndsTheBridgeCancelled() throws Exception {
		ValvobexExampleGame game = openPanel();
		// The session opens, but the object has no "me" entry, so the profile request fails.
		Session.openActiveSession(game, new JSONObject());
		final ValvobexProfileBridge bridge = tapAndOpen(game, "valvobexConnectFacebook", ValvobexProfileBridge.class);
		ValvobexTestBackend.waitFor(() -> bridge.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bridge).getResultCode());
		assertTrue(ValvobexPreferences.instance.user.isAnonymous());
	}

	@Test
	public void aLoginWithAnUnknownFacebookIdSignsUpByThatId() throws Exception {
		ValvobexExampleGame game = openPanel();
		openSession(game);
		final ValvobexProfileBridge bridge = tapAndOpen(game, "valvobexConnectFacebook", ValvobexProfileBridge.class);
		ValvobexTestBackend.waitFor(() -> bridge.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bridge).getResultCode());
		returnResult(game, Activity.RESULT_OK, null);
		ValvobexTestBackend.waitFor(() -> "Fiona B.".equals(text(game, "valvobexPanelUserName")));
		// The Facebook id is stored on the user as a Long, so it is compared with
		// Long.valueOf(1001) rather than with an int.
		assertEquals(Long.valueOf(1001), ValvobexPreferences.instance.user.facebookId);
		assertEquals("Fiona Banks", ValvobexPreferences.instance.userInfo.facebookFirstName + " " + ValvobexPreferences.instance.userInfo.facebookLastName);
	}

	/** Robin holds Facebook id 1001; the signed-in Alex connects it and the bridge asks. */
	private ValvobexProfileBridge connectAnIdRobinHolds(String robin) throws Exception {
		ValvobexExampleGame game = openPanel();
		signUpByEmail("Alex", "alex@example.com", "secret");
		// This registers Facebook id 1001 for Robin through the backend's sign-up command, as
		// another device would, before Alex connects the same id.
		call("signUp&deviceId=" + robin + "&method=2&value=1001");
		openSession(game);
		ValvobexProfileBridge bridge = tapAndOpen(game, "valvobexPanelProfileFacebookConnect", ValvobexProfileBridge.class);
		// The bridge asks with the contradiction text instead of connecting, because the id is
		// already taken.
		ValvobexTestBackend.waitFor(() -> string("valvobex_text_social_user_contradiction_text").equals(dialogText()));
		return bridge;
	}

	@Test
	public void cancellingTheQuestionEndsTheConnectCancelled() throws Exception {
		// Robin is created before the helper opens the panel and signs up Alex.
		ValvobexProfileBridge bridge = connectAnIdRobinHolds(backend.createUser("Robin"));
		ShadowDialog.getLatestDialog().findViewById(id("valvobexYesNoNo")).performClick();
		assertTrue(bridge.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bridge).getResultCode());
	}

	@Test
	public void connectingAnIdAnotherUserHoldsAsksAndThenMovesIt() throws Exception {
		String robin = backend.createUser("Robin");
		final ValvobexProfileBridge bridge = connectAnIdRobinHolds(robin);
		ShadowDialog.getLatestDialog().findViewById(id("valvobexYesNoYes")).performClick();
		ValvobexTestBackend.waitFor(() -> bridge.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bridge).getResultCode());
		// The stored facebookId can change after the bridge has finished, so the test waits for it
		// instead of reading it once.
		ValvobexTestBackend.waitFor(() -> Long.valueOf(1001).equals(ValvobexPreferences.instance.user.facebookId));
		// Robin's own data no longer contains facebookId 1001, which shows the id moved rather
		// than being shared.
		assertFalse(call("getOtherUserData&userId=" + robin + "&otherUserId=" + robin).contains("\"facebookId\":1001"));
	}
}
