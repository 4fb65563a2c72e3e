/*
 * Tests the app ads the example game shows: the two ad tiles in the panel's "More Apps" row, the
 * banners the banner loop places over the game screen, and the native ad time frame. Each test
 * first waits in startGame until init has completed, a user exists and the ads controller holds
 * two ads. It then taps views and waits for the matching adImpress or adClick event to reach the
 * backend before it checks the started Intent. Tests that need other app data stop the backend and
 * start one with a data override. Reflection reads private fields of game.valvobex and of the ads
 * controller, so renaming those fields breaks these tests.
 */
package com.valvobex.features.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.banners.app.ValvobexAppBannerView;
import com.valvobex.banners.app.ValvobexBannerView;
import com.valvobex.banners.app.ValvobexWebBannerView;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.panel.ValvobexAppAdItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexAppAdsTest {
	/**
	 * Not final, because some tests replace it with a backend started with other data; stop()
	 * always stops whichever backend the field holds last.
	 */
	private ValvobexBackend backend = ValvobexTestBackend.start();

	@After
	public void stop() {
		backend.stop();
	}

	private ValvobexExampleGame startGame() throws Exception {
		final ValvobexExampleGame game = ValvobexTestBackend.launch(ValvobexExampleGame.class, null).get();
		// A size of 2 is what the tile test relies on, since the "More Apps" row must show exactly
		// two tiles.
		ValvobexTestBackend.waitFor(() -> game.initCompleted && ValvobexPreferences.instance.user != null
				&& ValvobexAppAdsController.instance.getSize() == 2);
		return game;
	}

	private void waitForEvent(String type, String logs) throws Exception {
		ValvobexTestBackend.waitForEvent(backend, type, logs);
	}

	/**
	 * Runs the main looper 100 ms of its clock a step, at most 3 minutes, until the service's
	 * banner loop has shown a banner.
	 */
	private ValvobexBannerView waitForBanner(ValvobexExampleGame game) throws Exception {
		// Reads the private field panel of game.valvobex and then that object's private field
		// bannerView, which stays null until the banner loop has shown a banner.
		Field panelField = game.valvobex.getClass().getDeclaredField("panel");
		panelField.setAccessible(true);
		Object panel = panelField.get(game.valvobex);
		Field bannerField = panel.getClass().getDeclaredField("bannerView");
		bannerField.setAccessible(true);
		for (int i = 0; i < 1800 && bannerField.get(panel) == null; i++) {
			// idleFor moves the looper's clock forward and runs what falls due, so the banner
			// loop's delayed posts run without real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull("no banner within 3 minutes", bannerField.get(panel));
		return (ValvobexBannerView) bannerField.get(panel);
	}

	@Test
	public void thePanelTilesShowTheOwnAdsLogImpressionsAndAClickOpensTheAdUrl() throws Exception {
		ValvobexExampleGame game = startGame();
		game.activationButton.performClick();
		waitForEvent("adImpress", "VENDOR0_1|1");

		ListView rows = (ListView) game.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		// Position 7 is "More Apps" in the panel order the panel test asserts.
		ViewGroup row = (ViewGroup) rows.getAdapter().getView(7, null, rows);
		List<ValvobexAppAdItem> tiles = new ArrayList<ValvobexAppAdItem>();
		// The tiles sit nested inside the row's layouts, so they are gathered by walking the row's
		// whole view tree.
		collect(row, ValvobexAppAdItem.class, tiles);
		assertEquals(2, tiles.size());
		assertEquals(View.VISIBLE, row.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsParent")).getVisibility());

		tiles.get(1).performClick();
		waitForEvent("adClick", "VENDOR0_2|1");
		// Vendor 0 ads are the app's own: they open their URL in the app that handles it.
		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("market://details?id=com.example.tidepuzzle", open.getDataString());
	}

	@Test
	public void withVendor1ThePanelTilesShowTheExchangeAppsAndATapOpensTheDiscoveryScreen() throws Exception {
		// Stops the backend from the field initializer before starting one whose app data sets
		// androidAppVendor to 1.
		backend.stop();
		backend = ValvobexTestBackend.startWithData("appData.androidAppVendor", 1);
		ValvobexExampleGame game = startGame();
		game.activationButton.performClick();
		waitForEvent("adImpress", "VENDOR1_Star Miner|1");
		// With this vendor the test also requires at least one /ads/track request to reach the
		// backend before it reads the tiles.
		ValvobexTestBackend.waitFor(() -> backend.getReceived("/ads/track") > 0);

		ListView rows = (ListView) game.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		List<ValvobexAppAdItem> tiles = new ArrayList<ValvobexAppAdItem>();
		collect(rows.getAdapter().getView(7, null, rows), ValvobexAppAdItem.class, tiles);
		assertEquals(2, tiles.size());
		tiles.get(1).performClick();
		waitForEvent("adClick", "VENDOR1_Cloud Hop|1");
		// The exchange's apps open in the discovery screen, with their icon.
		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(ValvobexAppDiscoveryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("market://details?id=com.example.cloudhop", open.getStringExtra("clickUrl"));
		// The icon URL points at the backend's own port, which differs per run, so the expected
		// value is built from getPort().
		assertEquals("http://127.0.0.1:" + backend.getPort() + "/gen/5c6bc0.png", open.getStringExtra("iconUrl"));
	}

	@Test
	public void theBannerLoopShowsAnAppBannerAndATapOpensTheAd() throws Exception {
		ValvobexExampleGame game = startGame();
		ValvobexBannerView banner = waitForBanner(game);
		assertTrue(banner instanceof ValvobexAppBannerView);
		// The banner is added straight to the activity's content frame.
		assertEquals(game.findViewById(android.R.id.content), banner.getParent());
		// Placed at position 1 (top), after loading its slide-in anim, which would throw if missing.
		waitForEvent("adImpress", "VENDOR0_2|2|1");

		banner.performClick();
		waitForEvent("adClick", "VENDOR0_2|2|1");
		assertEquals("market://details?id=com.example.tidepuzzle", shadowOf(game).getNextStartedActivity().getDataString());

		// Shown again once the tap has hidden it, and again while it shows: the first show's 7 s
		// close timer does not hide it.
		ValvobexTestBackend.waitFor(() -> banner.getParent() == null);
		banner.show();
		banner.show();
		// 6999 ms is one millisecond short of the 7 s close timer, so the banner must still be
		// attached and displayed at this point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6999));
		assertTrue(banner.isBannerDisplayed());
		assertEquals(game.findViewById(android.R.id.content), banner.getParent());

		// At position 4, which it does not place, a banner shows nothing.
		ValvobexPreferences.instance.applicationData.bannerData.position = 4;
		ValvobexBannerView other = new ValvobexAppBannerView(game);
		other.show();
		ValvobexPreferences.instance.applicationData.bannerData.position = 1;
		assertNull(other.getParent());
		assertFalse(other.isBannerDisplayed());
	}

	@Test
	public void aWebBannerAttachesWhenItsPageHasLoadedAndALinkOpensTheDiscoveryScreen() throws Exception {
		ValvobexExampleGame game = startGame();
		// Set before waiting, so the next banner the loop creates is a web banner.
		ValvobexPreferences.instance.applicationData.bannerVendor = 2;
		ValvobexBannerView banner = waitForBanner(game);
		assertTrue(banner instanceof ValvobexWebBannerView);
		waitForEvent("adImpress", "VENDOR2_none|2|1");

		// The ad network's page is never fetched here; its client is told what a loaded page tells it.
		WebView web = (WebView) banner.findViewById(ValvobexResources.getResourceId("id/valvobexAppImage"));
		// The banner has only been asked to load its ad URL; the check after onPageFinished shows
		// it attaches once its client reports the page as loaded.
		String adUrl = shadowOf(web).getLastLoadedUrl();
		assertTrue(adUrl, adUrl.startsWith(backend.getNativeAdAddress() + "?"));
		shadowOf(web).getWebViewClient().onPageFinished(web, adUrl);
		assertEquals(game.findViewById(android.R.id.content), banner.getParent());

		// A link followed in the banner's page starts the discovery screen with that link as
		// clickUrl.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ads.example/click?ad=9");
		waitForEvent("adClick", "VENDOR2_none|2|1");
		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(ValvobexAppDiscoveryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("https://ads.example/click?ad=9", open.getStringExtra("clickUrl"));
		// Hidden by the link, it is not attached again by a later page load.
		ValvobexTestBackend.waitFor(() -> banner.getParent() == null);
		shadowOf(web).getWebViewClient().onPageFinished(web, adUrl);
		assertNull(banner.getParent());
		// The captured Intent is launched by hand, and the discovery screen's first WebView must
		// load the clickUrl from it.
		ValvobexAppDiscoveryActivity discovery = ValvobexTestBackend.launch(ValvobexAppDiscoveryActivity.class, open).get();
		WebView page = findFirst(discovery.getWindow().getDecorView(), WebView.class);
		assertEquals("https://ads.example/click?ad=9", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void aZeroNativeAdTimeFrameAllowsNoNativeAd() throws Exception {
		backend.stop();
		// Starts a backend whose app data sets adData.timeFrame to 0, which the game copies into
		// nativeAdsTimeFrame.
		backend = ValvobexTestBackend.startWithData("appData.adData.timeFrame", 0);
		startGame();
		assertEquals(0, ValvobexPreferences.instance.applicationData.nativeAdsTimeFrame);
		assertFalse(ValvobexAppAdsController.instance.shouldDisplayNativeAd());
	}

	/**
	 * Depth-first walk from v that adds v before its children, so matches come out in layout
	 * order.
	 */
	private static <T> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v))
			out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, out);
	}

	/**
	 * Returns the walk's first match and throws IndexOutOfBoundsException when the tree holds
	 * none.
	 */
	private static <T> T findFirst(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found.get(0);
	}
}
