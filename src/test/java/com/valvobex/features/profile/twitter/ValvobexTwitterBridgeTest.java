/*
 * Tests the Twitter parts of sign-up, login and invite. App keys are set before each test and
 * reset after it. twitter4j has no network to reach, so every Twitter call fails: the login shows
 * its error toast and can only be cancelled, a stored token whose user cannot be fetched ends the
 * bridge cancelled, and the invite list ends empty. The sign-up root is also checked: its policy
 * links open the web screen with the right URL, and a login started from it closes the whole
 * chain. A sign-out must also last through a process restart. Results are passed back by hand from
 * each screen to the screen that started it.
 */
package com.valvobex.features.profile.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.features.ValvobexWebViewActivity;
import com.valvobex.features.invite.ValvobexInviteActivity;
import com.valvobex.features.profile.ValvobexLoginActivity;
import com.valvobex.features.profile.ValvobexLoginRootActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexProfileTestBase;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.twitter.ValvobexTwitterActivity;
import com.valvobex.twitter.ValvobexTwitterAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host gives Twitter app keys, as a game may in code; twitter4j then has no network to reach.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexTwitterBridgeTest extends ValvobexProfileTestBase {

	@Before
	public void enableTwitter() {
		// With keys set, the sign-up root shows the Twitter connect button, which the first test
		// asserts.
		ValvobexTwitterAgent.instance.setCredentials("example-consumer-key", "example-consumer-secret");
	}

	@After
	public void disableTwitter() {
		// Empty keys reset the agent, so later tests do not start with these keys.
		ValvobexTwitterAgent.instance.setCredentials("", "");
	}

	/** Taps the root's n-th link (0 privacy, 1 terms) and opens the page screen it starts. */
	private static ValvobexWebViewActivity openLink(ValvobexSignUpRootActivity root, int n) {
		// The links are ClickableSpans in this text view, in the order the helper's comment gives.
		// onClick only asks the root to start the web screen, and open launches it.
		TextView text = (TextView) root.findViewById(id("scringoText1"));
		Spanned spanned = (Spanned) text.getText();
		ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
		links[n].onClick(text);
		return open(root, ValvobexWebViewActivity.class);
	}

	/** The URL the screen's web view was given. */
	private static String loadedUrl(Activity activity) {
		// The web view is found by searching the decor view's tree, so the helper does not depend
		// on its id.
		return shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl();
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The instanceof check in the loop condition skips plain views. Children are searched
		// depth-first in order, and the first WebView wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theSignUpMenuOpensThePagesAndClosesWithALoginFromIt() throws Exception {
		ValvobexExampleGame game = openPanel();
		ValvobexSignUpRootActivity root = tapAndOpen(game, "valvobexSignUp", ValvobexSignUpRootActivity.class);
		assertEquals(View.VISIBLE, root.findViewById(id("valvobexConnectTwitter")).getVisibility());
		assertEquals(View.GONE, root.findViewById(id("valvobexConnectFacebook")).getVisibility());

		ValvobexWebViewActivity privacy = openLink(root, 0);
		assertEquals(string("valvobex_text_privacy_policy"), text(privacy, "valvobexTitleText"));
		// The privacy URL comes from the application data loaded at startup, while the terms URL
		// is fixed.
		assertEquals(ValvobexPreferences.instance.applicationData.privacyPolicy, loadedUrl(privacy));
		ValvobexWebViewActivity terms = openLink(root, 1);
		assertEquals(string("valvobex_text_terms_of_use"), text(terms, "valvobexTitleText"));
		assertEquals("https://www.example.com/terms", loadedUrl(terms));

		// The login menu opened from it passes the login form's success up, so both close.
		signUpByEmail("Alex", "alex@example.com", "secret");
		ValvobexLoginRootActivity loginRoot = tapAndOpen(root, "valvobexLogin", ValvobexLoginRootActivity.class);
		final ValvobexLoginActivity login = tapAndOpen(loginRoot, "valvobexLogin", ValvobexLoginActivity.class);
		type(login, "valvobexEmail", "alex@example.com");
		type(login, "valvobexPassword", "secret");
		login.findViewById(id("valvobexTitleDone")).performClick();
		ValvobexTestBackend.waitFor(() -> login.isFinishing());
		// The login result goes to the login root, and that root's result goes on to the sign-up
		// root. The root finishing with RESULT_OK shows that success travels through both levels.
		returnResult(loginRoot, shadowOf(login).getResultCode(), null);
		returnResult(root, shadowOf(loginRoot).getResultCode(), null);
		assertTrue(root.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(root).getResultCode());
	}

	@Test
	public void withNoNetworkTheTwitterLoginShowsItsErrorAndTheBridgeEndsCancelled() throws Exception {
		ValvobexExampleGame game = openPanel();
		ValvobexSignUpRootActivity root = tapAndOpen(game, "valvobexSignUp", ValvobexSignUpRootActivity.class);
		ValvobexProfileBridge bridge = tapAndOpen(root, "valvobexConnectTwitter", ValvobexProfileBridge.class);
		final ValvobexTwitterActivity twitter = open(bridge, ValvobexTwitterActivity.class);
		// The error appears only as a toast. The Twitter screen stays open, which the next line
		// asserts.
		ValvobexTestBackend.waitFor(() -> "Twitter Login error, try again later".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(twitter.isFinishing());

		// Back cancels. The cancellation then passes through the bridge to the root, which stays
		// open while the user remains anonymous.
		twitter.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(twitter).getResultCode());
		returnResult(bridge, Activity.RESULT_CANCELED, null);
		assertTrue(bridge.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bridge).getResultCode());
		returnResult(root, Activity.RESULT_CANCELED, shadowOf(bridge).getResultIntent());
		assertFalse(root.isFinishing());
		assertTrue(ValvobexPreferences.instance.user.isAnonymous());
	}

	@Test
	public void aStoredTokenWhoseUserCannotBeFetchedEndsTheBridgeCancelled() throws Exception {
		ValvobexExampleGame game = openPanel();
		// The token and secret are placed in userInfo directly, so the Twitter screen finishes
		// with RESULT_OK without a login. No user can be fetched, though, so the bridge turns that
		// OK into RESULT_CANCELED.
		ValvobexPreferences.instance.userInfo.twitterAuthToken = "12345-token";
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = "secret";
		ValvobexProfileBridge bridge = tapAndOpen(game, "valvobexPanelProfileTwitterConnect", ValvobexProfileBridge.class);
		final ValvobexTwitterActivity twitter = open(bridge, ValvobexTwitterActivity.class);
		ValvobexTestBackend.waitFor(() -> twitter.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(twitter).getResultCode());
		assertNull(ValvobexTwitterAgent.instance.getUser());
		returnResult(bridge, Activity.RESULT_OK, null);
		assertTrue(bridge.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bridge).getResultCode());
	}

	@Test
	public void withNoNetworkTheTwitterInviteListEndsEmpty() throws Exception {
		ValvobexExampleGame game = openPanel();
		ValvobexPreferences.instance.userInfo.twitterAuthToken = "12345-token";
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = "secret";
		// The agent is authenticated from the stored token before the invite screen opens for the
		// "twitter" network. The progress view hides when loading ends, and no rows were loaded.
		ValvobexTwitterAgent.instance.authenticate();
		final ValvobexInviteActivity invite = ValvobexTestBackend.launch(ValvobexInviteActivity.class, new Intent(game, ValvobexInviteActivity.class).putExtra("network", "twitter")).get();
		ValvobexTestBackend.waitFor(() -> invite.findViewById(id("valvobexProgress")).getVisibility() == View.GONE);
		assertEquals(0, ((ListView) invite.findViewById(id("valvobexList"))).getAdapter().getCount());
	}

	@Test
	public void aTwitterSignOutStaysAfterARestart() throws Exception {
		openPanel();
		ValvobexPreferences.instance.userInfo.twitterAuthToken = "12345-token";
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = "secret";
		// The tokens are written to storage before signOut. After the restart and read,
		// authenticate returns false, which shows that signOut also cleared what was stored.
		ValvobexPreferences.instance.write();
		ValvobexTwitterAgent.instance.signOut();
		ValvobexTestBackend.restartProcess();
		ValvobexPreferences.instance.read(RuntimeEnvironment.getApplication());
		assertFalse(ValvobexTwitterAgent.instance.authenticate());
	}
}
