/*
 * Tests the bio editor and the profile settings screen opened from the panel. The bio must be
 * stored in the user data and shown on the panel. A picked photo must be uploaded to the backend,
 * stored as the user's photo URL and shown again from the image repository. A failed upload must
 * still end the upload progress. The photo arrives as a bitmap in the "data" extra, as a camera
 * reply carries it.
 */
package com.valvobex.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexImageRepository;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics give bitmaps real pixels, which the colour check on the shown photo needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValvobexProfileSettingsTest extends ValvobexProfileTestBase {

	@Test
	public void editBioSavesItThePanelShowsItAndTheCounterCountsIt() throws Exception {
		final ValvobexExampleGame game = openPanel();
		signUpByEmail("Alex", "alex@example.com", "secret");
		final ValvobexProfileEditBio edit = tapAndOpen(game, "valvobexPanelProfileBioEdit", ValvobexProfileEditBio.class);
		// The counter starts at 140 for an empty bio.
		assertEquals("140", text(edit, "valvobexBioChars"));
		type(edit, "valvobexBioEditText", "Loves puzzles");
		edit.findViewById(id("valvobexDone")).performClick();
		ValvobexTestBackend.waitFor(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		ValvobexTestBackend.waitFor(() -> "Loves puzzles".equals(text(game, "valvobexPanelProfileBio")));
		// The bio is stored in the user data as customString1.
		assertTrue(call("getUserData&userId=" + ValvobexPreferences.instance.userInfo.userId).contains("\"customString1\":\"Loves puzzles\""));

		// Opened again, the counter starts from the stored bio.
		ValvobexProfileEditBio again = tapAndOpen(game, "valvobexPanelProfileBioEdit", ValvobexProfileEditBio.class);
		// 140 minus the 13 characters of "Loves puzzles" gives 127.
		assertEquals("127", text(again, "valvobexBioChars"));
	}

	@Test
	public void settingsChangeTheNameAndUploadAPhotoThatTheStandInServesBack() throws Exception {
		final ValvobexExampleGame game = openPanel();
		signUpByEmail("Alex", "alex@example.com", "secret");
		final ValvobexSignUpSettingsActivity settings = tapAndOpen(game, "valvobexPanelProfileSettings", ValvobexSignUpSettingsActivity.class);
		// Tapping the image asks for a picture. returnResult answers with a 200 by 200 green
		// bitmap.
		settings.findViewById(id("valvobexImage")).performClick();
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		returnResult(settings, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The upload is over once this progress view is gone.
		ValvobexTestBackend.waitFor(() -> settings.findViewById(id("scringoProgress2")).getVisibility() == View.GONE);
		type(settings, "valvobexUserName", "Sam");
		settings.findViewById(id("valvobexTitleDone")).performClick();
		ValvobexTestBackend.waitFor(() -> settings.isFinishing());
		ValvobexTestBackend.waitFor(() -> "Sam".equals(text(game, "valvobexPanelUserName")));

		// Opened again, the screen shows the photo as the stand-in serves it from the stored URL.
		final String photoUrl = ValvobexPreferences.instance.user.photoUrl;
		// The stored URL must point at the local backend's images path.
		assertTrue(photoUrl, photoUrl.startsWith("http://127.0.0.1:" + backend.getPort() + "/images/"));
		ValvobexSignUpSettingsActivity reopened = tapAndOpen(game, "valvobexPanelProfileSettings", ValvobexSignUpSettingsActivity.class);
		assertEquals("Sam", text(reopened, "valvobexUserName"));
		final ImageView image = (ImageView) reopened.findViewById(id("valvobexImage"));
		ValvobexTestBackend.waitFor(() -> {
			Drawable d = image.getDrawable();
			// The displayed bitmap must be the very object the repository holds for that URL.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == ValvobexImageRepository.instance.getImage(photoUrl);
		});
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int center = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// Thresholds rather than exact values allow for small colour changes after the upload and
		// download.
		assertTrue(Integer.toHexString(center), Color.green(center) > 200 && Color.red(center) < 60 && Color.blue(center) < 60);
	}

	@Test
	public void aPhotoUploadThatCannotConnectEndsItsProgress() throws Exception {
		final ValvobexExampleGame game = openPanel();
		signUpByEmail("Alex", "alex@example.com", "secret");
		// Binds a free port and closes it again. Uploads to it should find nothing listening and
		// fail to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			ValvobexHelper.setUploadAddress("http://127.0.0.1:" + closed.getLocalPort() + "/api");
		}
		final ValvobexSignUpSettingsActivity settings = tapAndOpen(game, "valvobexPanelProfileSettings", ValvobexSignUpSettingsActivity.class);
		settings.findViewById(id("valvobexImage")).performClick();
		returnResult(settings, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		// Even a failed upload must hide the progress view.
		ValvobexTestBackend.waitFor(() -> settings.findViewById(id("scringoProgress2")).getVisibility() == View.GONE);
	}
}
