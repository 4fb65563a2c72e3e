/*
 * Checks that ValvobexResources turns type/name strings into ids of the app's own resources, and
 * gives 0 for names that do not exist.
 */
package com.valvobex.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValvobexResourcesTest {

	@Test
	public void resolvesNamesOfTheAppAndGivesZeroForMissingOnes() {
		// initResourceIds must run before any lookup, so the test calls it itself.
		ValvobexResources.instance.initResourceIds(RuntimeEnvironment.getApplication());
		int panel = ValvobexResources.getResourceId("layout/valvobex_panel");
		assertNotEquals(0, panel);
		// Inflating the layout shows the id points at a real layout.
		View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(panel, null);
		assertNotEquals(null, view);
		assertNotEquals(0, ValvobexResources.getResourceId("string/valvobex_text_feed_tab_title"));
		assertEquals(0, ValvobexResources.getResourceId("layout/valvobex_no_such_layout"));
		assertEquals(0, ValvobexResources.getResourceId("drawable/valvobex_icon_unknown"));
	}
}
