/*
 * Robolectric tests that open a chatroom topic against a freshly started test backend and check
 * the header, comment paging, sending, image uploads, likes and deletion, both on screen and in
 * the topic the backend stores. Each test gets its own backend from the field initializer, and
 * stop() shuts it down. Helpers find views by resource-id name through ValvobexResources and read
 * row texts through the chatroom steps. watchComments swaps the controller's comment list for one
 * that records any change made off the main looper, so a test can assert that list updates run on
 * the UI thread. Asynchronous effects are awaited with ValvobexTestBackend.waitFor.
 */
package com.valvobex.features.chatroom;

import static com.valvobex.features.chatroom.ValvobexChatroomSteps.commentRows;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.openChatroom;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.openTopic;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.serverTopic;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.startNamedGame;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.textEndingIn;
import static com.valvobex.features.chatroom.ValvobexChatroomSteps.viewEndingIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexTopicTest {
	/**
	 * JUnit builds a new instance for every test method, so each test starts its own backend here
	 * and stop() releases it.
	 */
	private final ValvobexBackend backend = ValvobexTestBackend.start();
	/**
	 * Robin is only a backend user id used as the author of seeded comments; the SDK's own user is
	 * a different account, shown as "Sam" in rows.
	 */
	private final String robin = backend.createUser("Robin");

	@After
	public void stop() {
		backend.stop();
	}

	private static View byId(View view, String id) {
		// The name is resolved to a numeric id at run time; findViewById returns null when the
		// view has no such child.
		return view.findViewById(ValvobexResources.getResourceId(id));
	}

	private static View header(ValvobexTopicActivity topic) {
		// The topic header is position 0 of the list's adapter, while comment rows come from
		// commentRows.
		ListView list = (ListView) topic.findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		// A null convertView makes the adapter build a fresh view, so the header reflects the
		// current state rather than a cached row.
		return list.getAdapter().getView(0, null, list);
	}

	private static String comment(ValvobexTopicActivity topic, int position) {
		// The row text joins the author and the comment, e.g. "Robin Tip 25".
		return textEndingIn(commentRows(topic).getView(position, null, null), "FeedItemPostText");
	}

	/** Gives the topic screen a photo, as the photo chooser would. */
	private static void attachPhoto(ValvobexTopicActivity topic) {
		// Button1 starts an activity for result; the test takes the intent it started and answers
		// it directly instead of running a chooser.
		viewEndingIn(topic.getWindow().getDecorView(), "Button1").performClick();
		Intent chooser = shadowOf(topic).getNextStartedActivityForResult().intent;
		// A 400x300 bitmap filled with one colour gives the screen a non-empty image under the
		// "data" extra.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		shadowOf(topic).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	/** Gives the open topic a comment list that notes a change made off the main thread. */
	private static AtomicBoolean watchComments(int topicId) {
		final AtomicBoolean offMain = new AtomicBoolean();
		ValvobexTopic shown = ValvobexChatroomController.instance.getTopicById(topicId);
		// The copy keeps the current comments, so only how later changes are made is observed.
		// Only addAll and remove are overridden, which cover loading an earlier page and deleting
		// a comment.
		shown.comments = new ArrayList<ValvobexTopic.Comment>(shown.comments) {
			@Override
			public boolean addAll(Collection<? extends ValvobexTopic.Comment> c) {
				// compareAndSet(false, …) latches: once a change off the main thread sets the
				// flag, a later main-thread change cannot clear it. A thread without a looper gets
				// null here, which also counts as off the main thread.
				offMain.compareAndSet(false, Looper.myLooper() != Looper.getMainLooper());
				return super.addAll(c);
			}

			@Override
			public boolean remove(Object o) {
				offMain.compareAndSet(false, Looper.myLooper() != Looper.getMainLooper());
				return super.remove(o);
			}
		};
		return offMain;
	}

	private static void send(ValvobexTopicActivity topic, String text) {
		((EditText) topic.findViewById(ValvobexResources.getResourceId("id/valvobexChatEditText"))).setText(text);
		topic.findViewById(ValvobexResources.getResourceId("id/valvobexChatSend")).performClick();
	}

	@Test
	public void showsTheHeaderAndTheNewestCommentsAndLoadEarlierPagesBack() throws Exception {
		for (int i = 1; i <= 25; i++) {
			// Comments are posted in order, so Tip 25 is the newest and Tip 1 the oldest.
			backend.postComment(robin, 2, "Tip " + i);
		}
		final ValvobexTopicActivity topic = openTopic(openChatroom(startNamedGame()), 2);
		assertEquals("Tips and tricks", textEndingIn(header(topic), "Text1"));
		assertEquals("25", textEndingIn(header(topic), "CommentsNumber"));
		// Only the newest page of 20 shows: positions 0 to 19 hold Tip 25 down to Tip 6 (25 − 19 =
		// 6).
		assertEquals(20, commentRows(topic).getCount());
		assertEquals("Robin Tip 25", comment(topic, 0));
		assertEquals("Robin Tip 6", comment(topic, 19));

		View last = commentRows(topic).getView(19, null, null);
		// The load-earlier control sits on the last row of the page.
		View loadEarlier = viewEndingIn(last, "ChatLoadEarlier2");
		assertEquals(View.VISIBLE, loadEarlier.getVisibility());
		// The watch is installed after the first page loads, so only the earlier-page load is
		// checked.
		AtomicBoolean offMain = watchComments(2);
		loadEarlier.performClick();
		// The remaining five comments, Tip 5 down to Tip 1, are appended at positions 20 to 24.
		ValvobexTestBackend.waitFor(() -> commentRows(topic).getCount() == 25);
		assertFalse("comments added off the main thread", offMain.get());
		assertEquals("Robin Tip 5", comment(topic, 20));
		assertEquals("Robin Tip 1", comment(topic, 24));
	}

	@Test
	public void sendsTextCommentsButNotEmptyOnesAndSharesThemAsFeedItemsWhenSharingIsOn() throws Exception {
		final ValvobexTopicActivity topic = openTopic(openChatroom(startNamedGame()), 1);
		// An empty text must send nothing; the later waits for exactly 1 and then 2 stored
		// comments confirm it.
		send(topic, "");
		// Sharing is off for the first comment and on for the second, so only the second should
		// produce a feed message.
		ValvobexPreferences.instance.shareActivities = false;
		send(topic, "Hi, I am new");
		ValvobexTestBackend.waitFor(() -> serverTopic(1).comments.size() == 1);
		ValvobexPreferences.instance.shareActivities = true;
		send(topic, "Which level is hardest?");
		ValvobexTestBackend.waitFor(() -> serverTopic(1).comments.size() == 2);

		final AtomicReference<List<ValvobexFeedMessage>> feed = new AtomicReference<List<ValvobexFeedMessage>>();
		// Each round sends a fresh getFeed request and waits for its answer. getAndSet(null)
		// clears the reply so the next round waits again, until some message refers to topic 1.
		ValvobexTestBackend.waitFor(() -> {
			new ValvobexProtocolWrapper(new ValvobexEventListener() {
				@Override
				public void gotFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likes) {
					feed.set(messages);
				}
			}).getFeed();
			ValvobexTestBackend.waitFor(() -> feed.get() != null);
			return feed.getAndSet(null).stream().anyMatch(m -> m.topicId == 1);
		});
		ValvobexTopic stored = serverTopic(1);
		// The backend stores comments newest first, so index 0 is the second comment sent.
		assertEquals("Which level is hardest?", stored.comments.get(0).text);
		assertEquals("Hi, I am new", stored.comments.get(1).text);
		ValvobexTestBackend.waitFor(() -> commentRows(topic).getCount() > 0 && comment(topic, 0).equals("Sam Which level is hardest?"));
	}

	@Test
	public void uploadsAnImageCommentToTheStandIn() throws Exception {
		backend.postComment(robin, 1, "Nice");
		final ValvobexTopicActivity topic = openTopic(openChatroom(startNamedGame()), 1);
		// Held answers keep the image comment pending while its row is inspected; releaseAnswers
		// lets the upload finish.
		backend.holdAnswers();
		attachPhoto(topic);
		// The row of the image still uploading, reused for the text comment, can like it.
		View pending = commentRows(topic).getView(0, null, null);
		// Passing the pending row as convertView makes the adapter recycle it for position 1,
		// Robin's "Nice" comment.
		View reused = commentRows(topic).getView(1, pending, null);
		assertTrue(byId(reused, "id/valvobexFeedItemPostLike").isEnabled());
		backend.releaseAnswers();

		// An uploaded image comment is stored as a URL under the backend's /images/ path on its
		// loopback port.
		final String images = "http://127.0.0.1:" + backend.getPort() + "/images/";
		// Two stored comments means "Nice" plus the image, with the image first as the newest.
		ValvobexTestBackend.waitFor(() -> serverTopic(1).comments.size() == 2);
		ValvobexTopic.Comment stored = serverTopic(1).comments.get(0);
		assertEquals("image", stored.contentType);
		assertTrue(stored.text, stored.text.startsWith(images));
	}

	@Test
	public void aPhotoGivenBeforeACleanTopicArrivesIsNotSent() throws Exception {
		ValvobexExampleGame game = startNamedGame();
		// Asking getChatroomData for an IMAGE object named "shot" yields its topic id before any
		// screen has shown it.
		int shot = ValvobexTestBackend.call(backend, "getChatroomData&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&object=shot&objectType=IMAGE").getInt("topicId");
		backend.holdAnswers();
		// The topic is opened directly with isClean set instead of through the chatroom, and its
		// data cannot arrive while answers are held.
		Intent intent = new Intent(game, ValvobexTopicActivity.class).putExtra("topicId", shot).putExtra("isClean", true);
		final ValvobexTopicActivity topic = ValvobexTestBackend.launch(ValvobexTopicActivity.class, intent).get();
		// The photo is given while the topic has not arrived yet.
		attachPhoto(topic);
		backend.releaseAnswers();
		final ListView list = (ListView) topic.findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		// The adapter is set once the topic arrives; by then no addImageComment request may have
		// reached the backend.
		ValvobexTestBackend.waitFor(() -> list.getAdapter() != null);
		assertEquals(0, backend.getReceived("addImageComment"));
	}

	@Test
	public void aLikeTapOnAnObjectTopicWithoutAContentTypeDoesNothing() throws Exception {
		final ValvobexTopicActivity topic = openTopic(openChatroom(startNamedGame()), 1);
		ValvobexTopic object = serverTopic(1);
		// Clearing contentType on this copy means the header is built for an object topic without
		// a content type.
		object.contentType = null;
		ValvobexTopicHeaderView header = new ValvobexTopicHeaderView(topic, object, true);
		byId(header, "id/valvobexLikeLayout").performClick();
		// The tap leaves the like count at "0".
		assertEquals("0", textEndingIn(header, "valvobexLikeNumber"));
	}

	@Test
	public void likesOfTheTopicAndOfACommentCountAtTheStandIn() throws Exception {
		backend.postComment(robin, 1, "Nice");
		final ValvobexTopicActivity topic = openTopic(openChatroom(startNamedGame()), 1);
		// Both likes are tapped and their counts checked on screen before the backend is polled,
		// so the screen updates without waiting for a reply.
		byId(header(topic), "id/valvobexLikeLayout").performClick();
		byId(commentRows(topic).getView(0, null, null), "id/valvobexFeedItemPostLike").performClick();
		assertEquals("1", textEndingIn(header(topic), "valvobexLikeNumber"));
		assertEquals("1", textEndingIn(commentRows(topic).getView(0, null, null), "FeedItemPostLikeNumber"));
		ValvobexTestBackend.waitFor(() -> {
			ValvobexTopic stored = serverTopic(1);
			// The backend must count one like on the topic and one on its only comment.
			return stored.nLikes == 1 && stored.comments.get(0).nLikes == 1;
		});
	}

	@Test
	public void theUserCanDeleteOnlyTheirOwnComment() throws Exception {
		ValvobexExampleGame game = startNamedGame();
		backend.postComment(robin, 1, "Robin's");
		// The user's own comment is posted last, so it is the newest row, at position 0.
		backend.postComment(ValvobexPreferences.instance.userInfo.userId, 1, "Mine");
		final ValvobexTopicActivity topic = openTopic(openChatroom(game), 1);
		View mine = commentRows(topic).getView(0, null, null);
		// The More control is hidden on Robin's comment and shown only on the user's own.
		assertEquals(View.GONE, byId(commentRows(topic).getView(1, null, null), "id/valvobexMore").getVisibility());
		assertEquals(View.VISIBLE, byId(mine, "id/valvobexMore").getVisibility());
		AtomicBoolean offMain = watchComments(1);
		byId(mine, "id/valvobexMore").performClick();
		// The confirmation dialog's Yes button carries out the deletion.
		byId(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "id/valvobexYesNoYes").performClick();
		ValvobexTestBackend.waitFor(() -> commentRows(topic).getCount() == 1);
		assertFalse("comment removed off the main thread", offMain.get());
		assertEquals("Robin Robin's", comment(topic, 0));
		// The backend keeps only Robin's comment.
		assertEquals(1, serverTopic(1).comments.size());
	}
}
