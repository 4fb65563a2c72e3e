/*
 * Tests the chat room list and topic screens against a backend whose users post comments and
 * create topics while the game runs. Rows are read through the header-free adapters from
 * ValvobexChatroomSteps and compared as text. Tests wait either with waitFor or, where the
 * looper's clock must stay put, by sleeping in real time and idling the looper. One test restarts
 * the backend with topicAds data so that a native ad appears among a topic's comments.
 */
package com.valvobex.features.chatroom;

import static com.valvobex.features.chatroom.ValvobexChatroomSteps.commentRows;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.openChatroom;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.openTopic;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.startNamedGame;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.textEndingIn;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.topicRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.api.ValvobexAppAd;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.general.ValvobexResources;

import java.lang.reflect.Field;
import java.net.URLDecoder;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexChatroomTest {
	/**
	 * Not final, because the native ad test replaces it with a backend started with extra data.
	 */
	private ValvobexBackend backend = ValvobexTestBackend.start();

	@After
	public void stop() {
		backend.stop();
	}

	/** A topic row as "title: comments". */
	private static String row(ListAdapter rows, int position) {
		View row = rows.getView(position, null, null);
		// For example "Welcome: 1" for the topic titled Welcome with one comment.
		return textEndingIn(row, "Text1") + ": " + textEndingIn(row, "CommentsNumber");
	}

	/**
	 * Sends a touch sequence at x = 100: down at y = 10, moves to 60 and 300, up at 450, each
	 * event 50 ms after the last, a 440 px downward drag on the list.
	 */
	private static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		float[] ys = {10, 60, 300, 450};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			MotionEvent event = MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0);
			view.dispatchTouchEvent(event);
			// Each obtained event is recycled once it has been dispatched.
			event.recycle();
		}
	}

	@Test
	public void listsTheTopicsWithTheirCommentCountsAndPullToRefreshReloadsThem() throws Exception {
		String robin = backend.createUser("Robin");
		// Posted before the game starts, so the first load of the list already counts it.
		backend.postComment(robin, 1, "Hello all");
		final ValvobexChatroomActivity chatroom = openChatroom(startNamedGame());
		ListAdapter rows = topicRows(chatroom);
		assertEquals(2, rows.getCount());
		assertEquals("Welcome: 1", row(rows, 0));
		assertEquals("Tips and tricks: 0", row(rows, 1));

		// Wait without moving the clock, so that no update of the service loop comes in between.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		backend.postComment(robin, 2, "Use the map");
		backend.postComment(robin, 2, "And the timer");
		pullDown(chatroom.findViewById(ValvobexResources.getResourceId("id/valvobexList")));
		// Polls for at most 10 s of wall time while idling the looper without moving its clock, so
		// the refresh answer is handled but no timed update step runs.
		long end = System.currentTimeMillis() + 10000;
		// rows is the same adapter read before the refresh; the check relies on the refresh
		// changing its contents in place.
		while (!row(rows, 0).equals("Tips and tricks: 2") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the refresh topic 2 comes first and Welcome second, the reverse of the order on
		// the first load.
		assertEquals("Tips and tricks: 2", row(rows, 0));
		assertEquals("Welcome: 1", row(rows, 1));
	}

	@Test
	public void newTopicsAndCommentsArriveThroughTheUpdateLoop() throws Exception {
		String robin = backend.createUser("Robin");
		final ValvobexExampleGame game = startNamedGame();
		// Created after the game has started, so the topic can only reach the game through its
		// update loop.
		int boss = backend.createTopic(robin, "Boss fight", "Fire & ice #2: how do you beat 100%?");
		final ListView panelRows = (ListView) game.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		// Panel row 2 is Chat Rooms; its badge must be visible and read 1, for the one new topic.
		ValvobexTestBackend.waitFor(() -> {
			View chatRooms = panelRows.getAdapter().getView(2, null, panelRows);
			View badge = chatRooms.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemBadge"));
			return badge.getVisibility() == View.VISIBLE && textEndingIn(chatRooms, "PanelItemBadge").equals("1");
		});

		final ValvobexTopicActivity topic = openTopic(openChatroom(game), boss);
		WebView header = (WebView) topic.findViewById(ValvobexResources.getResourceId("id/valvobexMessage"));
		// The header is loaded as HTML, so & is escaped to &amp; while # and % stay as they are.
		assertEquals("Fire &amp; ice #2: how do you beat 100%?", shadowOf(header).getLastLoadDataWithBaseURL().data);
		assertEquals(0, commentRows(topic).getCount());
		backend.postComment(robin, boss, "Anyone here?");
		// A comment row shows the author's first name followed by the comment text.
		ValvobexTestBackend.waitFor(() -> commentRows(topic).getCount() > 0
				&& textEndingIn(commentRows(topic).getView(0, null, null), "FeedItemPostText").equals("Robin Anyone here?"));
	}

	@Test
	public void aTopicShowsTheNativeAdAtItsPlacementAndATapOpensTheDiscoveryScreen() throws Exception {
		backend.stop();
		// The app data asks for a type 0 ad at position 1 in a topic.
		backend = ValvobexTestBackend.startWithData("topicAds", new JSONArray("[{\"position\": 1, \"type\": 0}]"));
		String robin = backend.createUser("Robin");
		backend.postComment(robin, 1, "First");
		backend.postComment(robin, 1, "Second");
		final ValvobexExampleGame game = startNamedGame();
		// The native ad is prefetched once the app data has turned it on.
		final Field nativeAd = ValvobexAppAdsController.class.getDeclaredField("nativeAppAd");
		nativeAd.setAccessible(true);
		// Polls the controller's private nativeAppAd field until the prefetch has filled it.
		ValvobexTestBackend.waitFor(() -> nativeAd.get(ValvobexAppAdsController.instance) != null);

		final ValvobexTopicActivity topic = openTopic(openChatroom(game), 1);
		// Two comments plus the ad make 3 rows, with the ad at index 1 between them.
		ValvobexTestBackend.waitFor(() -> commentRows(topic).getCount() == 3);
		assertTrue(commentRows(topic).getItem(1) instanceof ValvobexAppAd);
		View ad = commentRows(topic).getView(1, null, null);
		WebView page = (WebView) ad.findViewById(ValvobexResources.getResourceId("id/valvobexAppAdWebView"));
		// The ad page is loaded as URL-encoded data, which is decoded as UTF-8 before comparing.
		assertEquals("<p>Orbit Run: race around the planets</p>", URLDecoder.decode(shadowOf(page).getLastLoadData().data, "UTF-8"));
		ValvobexTestBackend.waitForEvent(backend, "adImpress", "VENDOR1_none|4");

		ad.findViewById(ValvobexResources.getResourceId("id/valvobexAppAdButton")).performClick();
		ValvobexTestBackend.waitForEvent(backend, "adClick", "VENDOR1_none|4");
		Intent open = shadowOf(topic).getNextStartedActivity();
		assertEquals(ValvobexAppDiscoveryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("market://details?id=com.example.orbitrun", open.getStringExtra("clickUrl"));
	}
}
