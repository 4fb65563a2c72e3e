/*
 * Drives the email account screens end to end. A user signs up, changes the password, signs out
 * and logs in again. Forgotten-password confirmation and password matching are also covered. The
 * screens are opened from the profile panel or launched directly through the base class helpers.
 * Asynchronous results are awaited through ValvobexTestBackend.waitFor, with dialogs and toasts
 * read via Robolectric shadows.
 */
package com.valvobex.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ValvobexLoginTest extends ValvobexProfileTestBase {

	@Test
	public void changesThePasswordSignsOutAndLogsInAgainWithTheNewOne() throws Exception {
		final ValvobexExampleGame game = openPanel();
		signUpByEmail("Alex", "alex@example.com", "secret");
		final String account = ValvobexPreferences.instance.userInfo.userId;

		ValvobexSignUpSettingsActivity settings = tapAndOpen(game, "valvobexPanelProfileSettings", ValvobexSignUpSettingsActivity.class);
		// The password screen is reached from the settings screen, which is still open when the
		// sign-out below is tapped.
		final ValvobexChangePasswordActivity change = tapAndOpen(settings, "valvobexChangePassword", ValvobexChangePasswordActivity.class);
		// An empty password is refused, as the login screen refuses one.
		change.findViewById(id("valvobexTitleDone")).performClick();
		assertEquals(string("valvobex_text_all_values_are_mandatory"), dialogText());
		ShadowDialog.getLatestDialog().dismiss();
		// On this screen the new password goes into the field whose id is valvobexEmail.
		type(change, "valvobexEmail", "newsecret");
		change.findViewById(id("valvobexTitleDone")).performClick();
		// The screen finishes only once the change has been saved.
		ValvobexTestBackend.waitFor(() -> change.isFinishing());

		// Signing out of the only sign-in gives the device a new anonymous user.
		settings.findViewById(id("valvobexPanelProfileEmailSignOut")).performClick();
		// Both ids must change: the new anonymous account differs from the old one, and user and
		// userInfo agree on it.
		ValvobexTestBackend.waitFor(() -> !account.equals(ValvobexPreferences.instance.userInfo.userId)
				&& ValvobexPreferences.instance.user.userId.equals(ValvobexPreferences.instance.userInfo.userId));
		assertTrue(ValvobexPreferences.instance.user.isAnonymous());
		ValvobexTestBackend.waitFor(() -> game.findViewById(id("valvobexPanelUnsignedUser")).getVisibility() == View.VISIBLE);

		ValvobexLoginRootActivity root = tapAndOpen(game, "valvobexLogin", ValvobexLoginRootActivity.class);
		final ValvobexLoginActivity login = open(root, ValvobexLoginActivity.class);
		type(login, "valvobexEmail", "nobody@example.com");
		type(login, "valvobexPassword", "secret");
		login.findViewById(id("valvobexTitleDone")).performClick();
		// An email with no account produces the unknown-user dialog.
		ValvobexTestBackend.waitFor(() -> string("valvobex_text_unknown_user").equals(dialogText()));
		ShadowDialog.getLatestDialog().dismiss();

		// The password field still holds the old password, so this login is refused with an error
		// toast and the screen stays open.
		type(login, "valvobexEmail", "alex@example.com");
		login.findViewById(id("valvobexTitleDone")).performClick();
		ValvobexTestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(string("valvobex_text_internal_error"), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		type(login, "valvobexPassword", "newsecret");
		login.findViewById(id("valvobexTitleDone")).performClick();
		ValvobexTestBackend.waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Forwards the login screen's OK result to the root screen, which must then finish with OK
		// itself.
		returnResult(root, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(root).getResultCode());
		ValvobexTestBackend.waitFor(() -> "Alex".equals(text(game, "valvobexPanelUserName")));
		// Logging back in restores the original account id.
		assertEquals(account, ValvobexPreferences.instance.userInfo.userId);
	}

	@Test
	public void forgotPasswordShowsThePopupWithTheEmail() throws Exception {
		ValvobexExampleGame game = openPanel();
		signUpByEmail("Alex", "alex@example.com", "secret");
		ValvobexLoginRootActivity root = ValvobexTestBackend.launch(ValvobexLoginRootActivity.class, new Intent(game, ValvobexLoginRootActivity.class)).get();
		ValvobexLoginActivity login = open(root, ValvobexLoginActivity.class);
		final ValvobexForgotPasswordActivity forgot = tapAndOpen(login, "valvobexForgotPassword", ValvobexForgotPasswordActivity.class);
		type(forgot, "valvobexEmail", "alex@example.com");
		forgot.findViewById(id("valvobexTitleDone")).performClick();
		ValvobexTestBackend.waitFor(() -> dialogText() != null);
		assertEquals(String.format(string("valvobex_text_forgot_password_popup_text"), "alex@example.com"), dialogText());
		// Choosing the dialog's No button still closes the forgot-password screen.
		ShadowDialog.getLatestDialog().findViewById(id("valvobexYesNoNo")).performClick();
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void aPasswordWithAnAccentedLetterMustMatchUpToItsLastLetter() throws Exception {
		ValvobexExampleGame game = openPanel();
		signUpByEmail("Alex", "alex@example.com", "p\u00e4sswort1");
		ValvobexLoginRootActivity root = ValvobexTestBackend.launch(ValvobexLoginRootActivity.class, new Intent(game, ValvobexLoginRootActivity.class)).get();
		final ValvobexLoginActivity login = open(root, ValvobexLoginActivity.class);
		type(login, "valvobexEmail", "alex@example.com");
		// This password differs from the stored one only in its final character, so the login must
		// be refused.
		type(login, "valvobexPassword", "p\u00e4sswort2");
		login.findViewById(id("valvobexTitleDone")).performClick();
		// Waits for either outcome. A wrong success then fails on assertFalse instead of timing
		// out.
		ValvobexTestBackend.waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		assertFalse(login.isFinishing());
		assertEquals(string("valvobex_text_internal_error"), ShadowToast.getTextOfLatestToast());
	}
}
