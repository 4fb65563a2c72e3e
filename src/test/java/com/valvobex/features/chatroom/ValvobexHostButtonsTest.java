/*
 * Tests the like and comment buttons once the host has added them to its own screen and given them
 * game.valvobex and an object. Both buttons load their count from the backend and show it in the
 * view whose id ends in valvobexLikeNumber. The tests wait until a button is enabled and shows the
 * expected count. Stored like counts are then checked with a separate request, and comments are
 * checked on the topic the backend holds.
 */
package com.valvobex.features.chatroom;

import static com.valvobex.features.chatroom.ValvobexChatroomSteps.serverTopic;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.startNamedGame;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.textEndingIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valvobex.ValvobexCommentButton;
import com.valvobex.ValvobexLikeButton;
import com.valvobex.ValvobexTestBackend;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexResources;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ValvobexBackend;

/**
 * The like and comment buttons as a host places them: created in the game screen and given an
 * object id.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexHostButtonsTest {
	private final ValvobexBackend backend = ValvobexTestBackend.start();

	@After
	public void stop() {
		backend.stop();
	}

	/**
	 * A button counts as settled only when it is enabled and shows the count, so a wait cannot
	 * pass while the button is still disabled by a running request.
	 */
	private static boolean shows(View button, String count) {
		return button.isEnabled() && textEndingIn(button, "valvobexLikeNumber").equals(count);
	}

	private static int storedLikes(String object) throws Exception {
		// -1 marks that no answer has come yet, since any count the backend returns is 0 or more.
		final AtomicInteger likes = new AtomicInteger(-1);
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotLikes(ValvobexLikeObject likeObject) {
				likes.set(likeObject.numLikes);
			}
		}).getLikes(object);
		ValvobexTestBackend.waitFor(() -> likes.get() >= 0);
		return likes.get();
	}

	@Test
	public void theLikeButtonShowsTheCountAndATapLikesOrUnlikes() throws Exception {
		ValvobexExampleGame game = startNamedGame();
		final ValvobexLikeButton button = new ValvobexLikeButton(game, null);
		// -2 is WRAP_CONTENT for both width and height.
		game.addContentView(button, new FrameLayout.LayoutParams(-2, -2));
		button.setLikeObject(game.valvobex, "trophy-gold");
		ValvobexTestBackend.waitFor(() -> shows(button, "0"));

		button.performClick();
		ValvobexTestBackend.waitFor(() -> shows(button, "1"));
		assertEquals(1, storedLikes("trophy-gold"));
		button.performClick();
		ValvobexTestBackend.waitFor(() -> shows(button, "0"));
		assertEquals(0, storedLikes("trophy-gold"));

		// A failed like leaves the count and enables the button again, so a tap can retry it.
		backend.failNext("like", "NETWORK");
		button.performClick();
		ValvobexTestBackend.waitFor(() -> shows(button, "0"));
		button.performClick();
		ValvobexTestBackend.waitFor(() -> shows(button, "1"));
	}

	@Test
	public void theCommentButtonShowsTheCountAndATapOpensTheObjectsTopic() throws Exception {
		ValvobexExampleGame game = startNamedGame();
		// The object is an image URL on the backend's own port, so it is built per run from
		// getPort().
		String shot = "http://127.0.0.1:" + backend.getPort() + "/gen/3399cc.png";
		final ValvobexCommentButton button = new ValvobexCommentButton(game, null);
		game.addContentView(button, new FrameLayout.LayoutParams(-2, -2));
		button.setCommentObject(game.valvobex, shot, ValvobexCommentButton.ValvobexCommentObjectType.IMAGE, "My screenshot");
		ValvobexTestBackend.waitFor(() -> shows(button, "0"));

		button.performClick();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(ValvobexTopicActivity.class.getName(), intent.getComponent().getClassName());
		// The button must set isClean to true on the Intent it starts.
		assertTrue(intent.getBooleanExtra("isClean", false));
		// getIntExtra gives 0 when the Intent holds no topicId.
		final int topicId = intent.getIntExtra("topicId", 0);
		final ValvobexTopicActivity topic = ValvobexTestBackend.launch(ValvobexTopicActivity.class, intent).get();
		final ListView list = (ListView) topic.findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		ValvobexTestBackend.waitFor(() -> list.getAdapter() != null);
		// Row 0 of the topic list shows the title passed to setCommentObject.
		assertEquals("My screenshot", textEndingIn(list.getAdapter().getView(0, null, list), "Text1"));

		((EditText) topic.findViewById(ValvobexResources.getResourceId("id/valvobexChatEditText"))).setText("Great shot");
		topic.findViewById(ValvobexResources.getResourceId("id/valvobexChatSend")).performClick();
		// The comment is checked on the backend's copy of the topic, not on screen.
		ValvobexTestBackend.waitFor(() -> serverTopic(topicId).comments.size() == 1);
		// The same object is set again, after which the button must show the new count of 1.
		button.setCommentObject(game.valvobex, shot, ValvobexCommentButton.ValvobexCommentObjectType.IMAGE, "My screenshot");
		ValvobexTestBackend.waitFor(() -> shows(button, "1"));
	}
}
