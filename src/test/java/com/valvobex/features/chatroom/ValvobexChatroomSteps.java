/*
 * Static helpers shared by the chat room tests, all driving the example game on the main looper. A
 * test calls startNamedGame, passes the game to openChatroom, then passes that screen to
 * openTopic. Each step waits until its screen has loaded before it returns. The view helpers find
 * views by the end of their resource entry name and unwrap the header adapters of the lists.
 * serverTopic reads a topic from the backend directly rather than from the screen.
 */
package com.valvobex.features.chatroom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.api.ValvobexAdPlacement;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The steps the chat room tests share: the example host, a named user, the chat room and topic
 * screens opened from the panel and the list, and the topic as the stand-in holds it.
 */
class ValvobexChatroomSteps {

	/** Starts the example host and gives its user a name, as signing up would. */
	static ValvobexExampleGame startNamedGame() throws Exception {
		final ValvobexExampleGame game = ValvobexTestBackend.launch(ValvobexExampleGame.class, null).get();
		// The user is edited only after init and the sync with the server are both done.
		ValvobexTestBackend.waitFor(() -> game.initCompleted && ValvobexController.instance.isSyncedWithServer);
		final AtomicBoolean saved = new AtomicBoolean();
		ValvobexPreferences.instance.user.firstName = "Sam";
		// setUserData answers on a callback; onDone sets the flag that the wait below polls, so
		// the name is saved on the backend before any test step relies on it.
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				saved.set(true);
			}
		}).setUserData(ValvobexPreferences.instance.user);
		ValvobexTestBackend.waitFor(() -> saved.get());
		return game;
	}

	/** Opens the panel and taps its "Chat Rooms" row; returns the started chat room screen. */
	static ValvobexChatroomActivity openChatroom(ValvobexExampleGame game) throws Exception {
		// Panel row 2 is "Chat Rooms"; this returns only once the topic list holds at least one
		// row.
		final ValvobexChatroomActivity chatroom = ValvobexTestBackend.openFromPanel(game, 2, ValvobexChatroomActivity.class);
		ValvobexTestBackend.waitFor(() -> topicRows(chatroom).getCount() > 0);
		return chatroom;
	}

	/** Taps the topic's row in the chat room list; returns the topic screen with its comments loaded. */
	static ValvobexTopicActivity openTopic(ValvobexChatroomActivity chatroom, int topicId) throws Exception {
		ListView list = topicList(chatroom);
		List<ValvobexTopic> topics = ValvobexChatroomController.instance.getTopics();
		int index = 0;
		// Linear search for the topic's index in the controller's list; it throws
		// IndexOutOfBoundsException when no topic has that id.
		while (topics.get(index).id != topicId) {
			index++;
		}
		// The list's position 0 is its pull header, so the topic at index i sits at list position
		// i + 1.
		list.performItemClick(null, index + 1, 0);
		Intent intent = shadowOf(chatroom).getNextStartedActivity();
		// Robolectric only records the started Intent, so the topic screen is launched from it
		// here.
		final ValvobexTopicActivity topic = ValvobexTestBackend.launch(ValvobexTopicActivity.class, intent).get();
		// The progress view is hidden once the comments have loaded, which is what the wait
		// checks.
		ValvobexTestBackend.waitFor(() -> topic.findViewById(ValvobexResources.getResourceId("id/valvobexProgress")).getVisibility() != View.VISIBLE);
		return topic;
	}

	/** The first view under view whose id name ends so (some ids carry another prefix). */
	static View viewEndingIn(View view, String idEnd) {
		// App resource ids carry 0x7f in their top byte. A view without an id has id -1, whose top
		// byte is 0xff, so it is skipped without asking the resources for a name it lacks.
		if ((view.getId() >>> 24) == 0x7f && view.getResources().getResourceEntryName(view.getId()).endsWith(idEnd)) {
			return view;
		}
		// Children are searched in order and depth first, and the first match wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = viewEndingIn(((ViewGroup) view).getChildAt(i), idEnd);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String textEndingIn(View view, String idEnd) {
		// Throws ClassCastException when the match is not a TextView and NullPointerException when
		// nothing matches.
		return ((TextView) viewEndingIn(view, idEnd)).getText().toString();
	}

	static ListView topicList(ValvobexChatroomActivity chatroom) {
		// The ListView is the first child of the container whose id is valvobexList, not the
		// container itself.
		return (ListView) ((ViewGroup) chatroom.findViewById(ValvobexResources.getResourceId("id/valvobexList"))).getChildAt(0);
	}

	/** The chat room list's rows, without its pull header. */
	static ListAdapter topicRows(ValvobexChatroomActivity chatroom) {
		return ((HeaderViewListAdapter) topicList(chatroom).getAdapter()).getWrappedAdapter();
	}

	/** The topic screen's comment rows, without its header. */
	static ListAdapter commentRows(ValvobexTopicActivity topic) {
		ListView list = (ListView) topic.findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The topic with its newest comments as the stand-in holds it. */
	static ValvobexTopic serverTopic(int topicId) throws Exception {
		final AtomicReference<ValvobexTopic> topic = new AtomicReference<ValvobexTopic>();
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotTopic(ValvobexTopic aTopic, List<ValvobexAdPlacement> ads) {
				topic.set(aTopic);
			}
		}).getTopic(topicId, false, 0);
		ValvobexTestBackend.waitFor(() -> topic.get() != null);
		return topic.get();
	}
}
