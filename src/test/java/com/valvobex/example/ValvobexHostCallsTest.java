/*
 * Runs the example game against the local backend and checks four things a host sees: feed posts
 * and scores sent through ValvobexHelper, post and menu events reaching the host's handler, the
 * welcome popup showing only once across a simulated restart, and a ValvobexAgent's binding
 * through screen changes. Each test begins with a new backend and SDK state from the field
 * initializer. startGame also waits until the controller is synced with the server. Results
 * arriving on other threads are awaited with waitFor.
 */
package com.valvobex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexScore;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.panel.ValvobexWelcomePopup;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.service.ValvobexMessagesObserver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexHostCallsTest {
	private final ValvobexBackend backend = ValvobexTestBackend.start();

	@After
	public void stop() {
		backend.stop();
	}

	/**
	 * Waits for sync as well as init, whereas ValvobexTestBackend.startGame waits for the user.
	 */
	private ActivityController<ValvobexExampleGame> startGame() throws Exception {
		final ActivityController<ValvobexExampleGame> game = ValvobexTestBackend.launch(ValvobexExampleGame.class, null);
		ValvobexTestBackend.waitFor(() -> game.get().initCompleted && ValvobexController.instance.isSyncedWithServer);
		return game;
	}

	@Test
	public void sendFeedReachesTheFeedOnlyWhileSharingIsOnAndSetScoreIsStored() throws Exception {
		startGame();
		// The first post goes out with sharing off and must not reach the feed; sharing is on
		// again for the second.
		ValvobexPreferences.instance.shareActivities = false;
		ValvobexHelper.sendFeed("Not shared", null, "Level 2", "", "Play", "level-2");
		ValvobexPreferences.instance.shareActivities = true;
		ValvobexHelper.sendFeed("Reached level 3", null, "Level 3", "", "Play", "level-3");
		ValvobexHelper.setScore(1200, "level_3");

		final AtomicReference<List<String>> feed = new AtomicReference<List<String>>();
		final AtomicReference<List<ValvobexScore>> scores = new AtomicReference<List<ValvobexScore>>();
		ValvobexEventListener listener = new ValvobexEventListener() {
			@Override
			public void gotFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likes) {
				List<String> texts = new ArrayList<String>();
				for (ValvobexFeedMessage message : messages) {
					texts.add(message.message + "/" + message.actionId);
				}
				feed.set(texts);
			}

			@Override
			public void gotScores(List<ValvobexScore> topScores, List<ValvobexScore> userArea) {
				scores.set(topScores);
			}
		};
		// The outer wait asks for the feed and scores again each round, since the posts reach the
		// backend asynchronously. The inner wait only needs some answer, so an answer that lacks
		// the new post leads to another round.
		ValvobexTestBackend.waitFor(() -> {
			new ValvobexProtocolWrapper(listener).getFeed();
			new ValvobexProtocolWrapper(listener).getScores("level_3", 3);
			ValvobexTestBackend.waitFor(() -> feed.get() != null && scores.get() != null);
			// A single score for level_3 shows setScore stored exactly one entry.
			return feed.get().contains("Reached level 3/level-3") && scores.get().size() == 1;
		});
		// The feed text is the failure message, so a failed assert shows what the feed held.
		assertFalse(feed.get().toString(), feed.get().toString().contains("Not shared"));
		assertEquals(1200, (int) scores.get().get(0).score);
		assertEquals(ValvobexPreferences.instance.userInfo.userId, scores.get().get(0).user.userId);
	}

	@Test
	public void postActionsAndMenuEventsReachTheHostsHandler() throws Exception {
		ActivityController<ValvobexExampleGame> controller = startGame();
		ValvobexExampleGame game = controller.get();
		// A post tapped on a feed screen is queued until the host is in front again.
		ValvobexController.instance.firePostEvent("level-3");
		// Stopping and restarting brings the host to the front again, which delivers the queued
		// post.
		controller.pause().stop();
		controller.restart().start().resume();
		assertEquals("post:level-3", game.events.get(0));

		// The custom feature row fires its event once the panel has closed.
		ValvobexTestBackend.openPanel(game);
		ListView rows = (ListView) game.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		// The last row is the custom one. Its event lands at index 1 because the post event came
		// first.
		rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("menu:open_news", game.events.get(1));
	}

	@Test
	public void theWelcomePopupShowsOnceAndNotAgainAfterThePanelWasOpened() throws Exception {
		final ValvobexExampleGame game = startGame().get();
		final FrameLayout content = (FrameLayout) game.findViewById(android.R.id.content);
		// The popup is looked for among the content frame's direct children.
		ValvobexTestBackend.waitFor(() -> welcomePopup(content) != null);

		game.activationButton.performClick();
		// Two seconds of looper time let the panel open, which sets everDisplayedValvobex.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(ValvobexPreferences.instance.everDisplayedValvobex);

		// Preferences survive restartProcess, so the new SDK instances see the flag.
		ValvobexTestBackend.restartProcess();
		final ValvobexExampleGame again = startGame().get();
		// Ten seconds of looper time give the popup time to appear before the check that it did
		// not.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(null, welcomePopup((FrameLayout) again.findViewById(android.R.id.content)));
	}

	@Test
	public void anAgentStaysBoundThroughScreenOffAndOnAndTheServiceHoldsItOnce() throws Exception {
		final ValvobexExampleGame game = startGame().get();
		ShadowApplication app = shadowOf(game.getApplication());
		// Count of unbound connections before the early agent; it must add none.
		int unbound = app.getUnboundServiceConnections().size();
		// The screen goes off and on again before the connection arrives.
		ValvobexAgent early = new ValvobexAgent();
		early.start(game);
		// Off and on both happen before the looper runs, and the check after idle shows this left
		// no connection unbound.
		early.onScreenChanged(false);
		early.onScreenChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(unbound, app.getUnboundServiceConnections().size());
		early.stop();

		// An array so the anonymous observer can increment it.
		final int[] asked = {0};
		ValvobexAgent agent = new ValvobexAgent();
		agent.registerMessageObserver(new ValvobexMessagesObserver() {
			@Override
			public boolean isInChatWithUser(String appId, String userId) {
				asked[0]++;
				return false;
			}
		});
		agent.start(game);
		shadowOf(Looper.getMainLooper()).idle();
		agent.onScreenChanged(false);
		agent.onScreenChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one question reaching the observer shows the service holds this agent once, even
		// after the screen went off and on.
		agent.queryIsInChatWithUser(ValvobexPreferences.appId, "u1");
		assertEquals(1, asked[0]);
		agent.stop();
	}

	private static ValvobexWelcomePopup welcomePopup(FrameLayout content) {
		for (int i = 0; i < content.getChildCount(); i++) {
			// Returns the first such child.
			if (content.getChildAt(i) instanceof ValvobexWelcomePopup) {
				return (ValvobexWelcomePopup) content.getChildAt(i);
			}
		}
		return null;
	}
}
