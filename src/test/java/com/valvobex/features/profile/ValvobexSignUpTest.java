/*
 * Tests email sign-up from the panel. The game starts the sign-up root, the root starts the form,
 * and fillForm gives the form a photo through a faked activity result before it fills the fields
 * and taps Done. Results are handed back by hand from the form to the root and from the root to
 * the game, and the panel must then show the new name. The same test then checks that a taken
 * email is reported and that an empty field is refused.
 */
package com.valvobex.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.example.ValvobexExampleGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexSignUpTest extends ValvobexProfileTestBase {

	/** Picks a photo, fills the form and taps Done; returns the form. */
	private ValvobexSignUpActivity fillForm(Activity root, String name, String email, String password) throws Exception {
		final ValvobexSignUpActivity form = open(root, ValvobexSignUpActivity.class);
		form.findViewById(id("valvobexImage")).performClick();
		// A 120 by 120 red bitmap is returned under the "data" extra as the result of the image
		// picker the tap on valvobexImage asked for.
		Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		returnResult(form, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The form shows progress while it handles the photo. Typing starts only after that view
		// is gone.
		ValvobexTestBackend.waitFor(() -> form.findViewById(id("scringoProgress2")).getVisibility() == View.GONE);
		type(form, "valvobexUserName", name);
		type(form, "valvobexEmail", email);
		type(form, "valvobexPassword", password);
		form.findViewById(id("valvobexTitleDone")).performClick();
		return form;
	}

	@Test
	public void signsUpWithEmailFromThePanelAndThePanelShowsTheName() throws Exception {
		ValvobexExampleGame game = openPanel();
		ValvobexSignUpRootActivity root = tapAndOpen(game, "valvobexSignUp", ValvobexSignUpRootActivity.class);
		final ValvobexSignUpActivity form = fillForm(root, "Alex", "alex@example.com", "secret");
		// The form finishes with RESULT_OK once the backend accepts the sign-up. The root finishes
		// only after that result is returned to it at 257.
		ValvobexTestBackend.waitFor(() -> form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		returnResult(root, Activity.RESULT_OK, null);
		assertTrue(root.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(root).getResultCode());
		// The panel shows the name only after the game receives the root's result.
		returnResult(game, Activity.RESULT_OK, null);
		ValvobexTestBackend.waitFor(() -> "Alex".equals(text(game, "valvobexPanelUserName")));
		assertEquals(View.VISIBLE, game.findViewById(id("valvobexPanelSignedUser")).getVisibility());

		// The same email again is taken; an empty field is refused before any request.
		root = ValvobexTestBackend.launch(ValvobexSignUpRootActivity.class, new Intent(game, ValvobexSignUpRootActivity.class)).get();
		// The email from the first sign-up is used again, so the backend refuses it and the
		// taken-email dialog appears after the answer.
		final ValvobexSignUpActivity again = fillForm(root, "Alex Two", "alex@example.com", "other");
		ValvobexTestBackend.waitFor(() -> string("valvobex_text_email_already_taken").equals(dialogText()));
		type(again, "valvobexPassword", "");
		again.findViewById(id("valvobexTitleDone")).performClick();
		// The empty password is refused without a request. The dialog text is therefore checked
		// right after the tap, without a wait.
		assertEquals(string("valvobex_text_all_values_are_mandatory"), dialogText());
	}
}
