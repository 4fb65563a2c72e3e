/*
 * Runs the example game against the local backend from launch to an open panel, with native
 * graphics so the screenshot holds real pixels. It waits for init and for the panel list to fill,
 * opens the panel, and checks that the row count matches the enabled features. It then saves the
 * image and checks that back closes the panel. The backend is stopped in finally, so a failing
 * step does not leave it running.
 */
package com.valvobex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.ValvobexBackend;

/**
 * The start: runs the example game with the backend stand-in, opens the panel, prints the user id
 * and the feature rows it shows, and saves a screenshot to target/valvobex-panel.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValvobexExampleStart {

	@Test
	public void startsTheSdkAndOpensThePanel() throws Exception {
		ValvobexBackend backend = ValvobexTestBackend.start();
		try {
			final ValvobexExampleGame game = ValvobexTestBackend.launch(ValvobexExampleGame.class, null).get();
			// Init completes through replies on other threads, so this waits rather than checking
			// once.
			ValvobexTestBackend.waitFor(() -> game.initCompleted);
			final ListView rows = (ListView) game.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
			// The list exists before the panel opens. Waiting for rows keeps the count check from
			// running before the features load.
			ValvobexTestBackend.waitFor(() -> rows.getAdapter().getCount() > 0);

			game.activationButton.performClick();
			// One second of looper time lets the click's posted work run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

			List<String> features = rowTexts(rows);
			System.out.println("Valvobex user id: " + ValvobexPreferences.instance.userInfo.userId);
			System.out.println("Panel rows: " + features);
			// One row per feature enabled in the app data from the backend.
			assertEquals(ValvobexPreferences.instance.applicationData.enabledFeatures.size(), features.size());

			View root = game.getWindow().getDecorView();
			// Sized from the decor view's last layout, so drawing it captures the whole window,
			// open panel included.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// A relative path resolved against the working directory; FileOutputStream throws if
			// target does not exist.
			File file = new File("target/valvobex-panel.png");
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + file.getAbsolutePath());
			// Back closes the open panel.
			assertTrue(game.valvobex.onBackPressed());
		}
		finally {
			backend.stop();
		}
	}

	private static List<String> rowTexts(ListView rows) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = rows.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh by the adapter, so off-screen rows are read too.
			View row = adapter.getView(i, null, rows);
			TextView text = (TextView) row.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemText"));
			texts.add(text.getText().toString());
		}
		return texts;
	}
}
