/*
 * Shared base for the profile, sign-up and bridge tests. JUnit creates a new instance for every
 * test method, so each test gets a freshly started backend in the field, and the @After method
 * stops it. The helpers drive Robolectric in the system's place. open launches the screen an
 * activity asked to start, and returnResult hands a result back to the activity that asked. text,
 * type, id and string resolve views and strings by resource name through ValvobexResources.
 * Backend work is asynchronous, so helpers that change state end with waitFor on the state they
 * expect.
 */
package com.valvobex.features.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.ValvobexBackend;

/**
 * Starts the example game against the backend stand-in and reads what the profile screens show.
 */
public abstract class ValvobexProfileTestBase {
	/**
	 * This runs once per test instance, before each test method.
	 */
	protected final ValvobexBackend backend = ValvobexTestBackend.start();

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** The game with its panel open. */
	protected ValvobexExampleGame openPanel() throws Exception {
		ValvobexExampleGame game = ValvobexTestBackend.startGame();
		ValvobexTestBackend.openPanel(game);
		return game;
	}

	/**
	 * An email account made the way the sign-up form makes it (SignUpUtils.signUp), ending when
	 * the stored user has that email.
	 */
	protected static void signUpByEmail(String name, final String email, String password) throws Exception {
		// The password is sent as its MD5, as the form does. An error code fails the test by
		// throwing. onSuccess does nothing, because the wait below watches the stored user
		// instead.
		ValvobexSignUpUtils.signUp(email, ValvobexUtils.getMd5(password), name, null, new ValvobexSignUpListener() {
			public void onSuccess(String userId) {
			}

			public void onError(String errorCode) {
				throw new AssertionError(errorCode);
			}
		});
		// Sign-up is done only when the stored user carries the new email, which also makes sure
		// the answer was stored before the caller goes on.
		ValvobexTestBackend.waitFor(() -> email.equals(ValvobexPreferences.instance.user.email));
	}

	/**
	 * Sends a command to the stand-in as another party would, e.g. "sendFeed2&userId=u2&message=Hi";
	 * returns the answer.
	 */
	protected String call(String command) throws Exception {
		// The app id is appended to every command. The answer is decoded as UTF-8, and any answer
		// that contains an "error" key fails the test, so callers only ever see successful
		// answers.
		String answer = new String(ValvobexTestBackend.fetch(backend.getServerAddress() + command + "&appId=" + ValvobexPreferences.appId), "UTF-8");
		if (answer.contains("\"error\"")) {
			throw new AssertionError(answer);
		}
		return answer;
	}

	/** Starts the screen that the tapped view of the activity asked for. */
	protected static <T extends Activity> T tapAndOpen(Activity from, String id, Class<T> type) {
		from.findViewById(id(id)).performClick();
		return open(from, type);
	}

	/** Starts the screen that the activity asked for last. */
	protected static <T extends Activity> T open(Activity from, Class<T> type) {
		// peek leaves the intent queued, so a later returnResult can take the same intent with
		// getNextStartedActivity. If the started class differs from the expected type, the test
		// fails and names the component.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + intent.getComponent());
		}
		return ValvobexTestBackend.launch(type, intent).get();
	}

	/** Gives the activity's last started screen's result back to it, as the system does. */
	protected static void returnResult(Activity to, int resultCode, Intent data) {
		// getNextStartedActivity consumes the oldest started intent, so each call pairs with one
		// earlier start of that activity.
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivity(), resultCode, data);
	}

	protected static void type(Activity activity, String id, String text) {
		((EditText) activity.findViewById(id(id))).setText(text);
	}

	protected static String text(Activity activity, String id) {
		return ((TextView) activity.findViewById(id(id))).getText().toString();
	}

	/** The text of the yes/no dialog shown last, or null. */
	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when no dialog was shown or the latest one was dismissed. Otherwise it
		// assumes the latest dialog has the yes/no layout.
		return dialog == null || !dialog.isShowing() ? null
				: ((TextView) dialog.findViewById(id("valvobexYesNoString"))).getText().toString();
	}

	protected static String string(String name) {
		// Names are given without a prefix, for example "valvobex_text_follow_button", and
		// "string/" is added here, just as "id/" is added in id.
		return RuntimeEnvironment.getApplication().getString(ValvobexResources.getResourceId("string/" + name));
	}

	protected static int id(String name) {
		return ValvobexResources.getResourceId("id/" + name);
	}
}
