/*
 * Drives the inbox, chat, compose, system and live message screens under Robolectric. Each test
 * seeds users and messages on a backend started per test instance, starts the example game and
 * opens screens the way a user would, through the panel. It then polls with waitFor until the
 * asynchronous loading settles before it asserts on views, recorded intents and backend replies.
 * startGame must run before anything reads game or me; openInbox starts it lazily when no game
 * exists yet. The private helpers unwrap the pull-to-refresh list's header adapter, read row text
 * by resource name and replay touch gestures, so every test reads the UI the same way.
 */
package com.valvobex.features.inbox;

import static com.valvobex.ValvobexTestBackend.call;
import static com.valvobex.ValvobexTestBackend.fetch;
import static com.valvobex.ValvobexTestBackend.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.features.keyboard.ValvobexPhotoActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.ValvobexBackend;

/**
 * Inbox, chat, compose, system and live messages, each started from the panel as a user would,
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexInboxTest {
	/**
	 * JUnit builds a new instance for every test method, so each test gets its own backend, and
	 * stop() shuts it down afterwards so no state carries into the next test.
	 */
	private final ValvobexBackend backend = ValvobexTestBackend.start();
	/**
	 * Set by startGame and null until then; openInbox checks for null to decide whether it must
	 * start the game first.
	 */
	private ValvobexExampleGame game;
	/**
	 * The signed-in user's id, read from the preferences once the game has started; incoming
	 * messages in these tests are addressed to it.
	 */
	private String me;

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void anEmptyInboxShowsTheEmptyTexts() throws Exception {
		ValvobexInboxActivity inbox = openInbox();
		// The check needs both conditions: the controller having data and the progress indicator
		// having left the screen. Only then are the empty-state views read after loading has
		// finished.
		ValvobexTestBackend.waitFor(() -> ValvobexInboxController.instance.getGotData()
				&& find(inbox, "id/valvobexProgress").getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, find(inbox, "id/valvobexInboxNoMessagesLayout").getVisibility());
		assertEquals(View.GONE, find(inbox, "id/valvobexInboxHasMessagesLayout").getVisibility());
		TextView text = (TextView) find(inbox, "id/scringoInboxNoMessagesText2");
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("Tap the button above to start a conversation", text.getText().toString());
	}

	@Test
	public void theInboxListsChatsNewestFirstWithUnreadMarksAndAPullReloads() throws Exception {
		startGame();
		String robin = backend.createUser("Robin"), sam = backend.createUser("Sam"), kim = backend.createUser("Kim");
		backend.sendMessage(robin, me, "Hello from Robin");
		Thread.sleep(1100); // the backend stamps messages to the second
		backend.sendMessage(sam, me, "Hello from Sam");
		backend.sendMessage(sam, me, "Still there?");
		// The count is per chat, not per message, so Sam's two messages make one chat and the
		// total is 2.
		ValvobexTestBackend.waitFor(() -> ValvobexInboxController.instance.getNewChatsNumber() == 2);

		ValvobexInboxActivity inbox = openInbox();
		ListView list = innerList(inbox);
		// rows() skips the list's header, so this count is chats only.
		ValvobexTestBackend.waitFor(() -> rows(list).getCount() == 2);
		// Sam's chat comes first because its messages were sent after the sleep, and its badge
		// counts Sam's two unread messages.
		assertRow(list, 0, "Sam", "Still there?", "2");
		assertRow(list, 1, "Robin", "Hello from Robin", "1");

		// The list's header row comes first: the second list position is the second chat.
		list.performItemClick(null, 2, 0);
		// Under Robolectric the click only records the intent; the chat screen is never launched
		// here, so only its target class and user extra are checked.
		Intent chat = shadowOf(inbox).getNextStartedActivity();
		assertEquals(ValvobexChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(robin, ((ValvobexUserIdentifier) chat.getSerializableExtra("user")).userId);

		// Waits so that Kim's message gets a later second-resolution stamp than Sam's; otherwise
		// the newest-first order would be a tie.
		Thread.sleep(1100);
		backend.sendMessage(kim, me, "Hi, I am Kim");
		// Time is taken before the pull, so the assertion below can tell a pull-triggered reload
		// apart from the periodic loop.
		long pulled = SystemClock.uptimeMillis();
		pull((PullToRefreshListView) find(inbox, "id/valvobexList"));
		ValvobexTestBackend.waitFor(() -> rows(list).getCount() == 3);
		// The update loop runs every 10 s; the pull asks for an update at once.
		assertTrue(SystemClock.uptimeMillis() - pulled < 3000);
		// Kim's chat is now the newest, so it moves above Sam's to the top row.
		assertRow(list, 0, "Kim", "Hi, I am Kim", "1");
	}

	@Test
	public void aChatShowsTheConversationAndLoadEarlierPagesBack() throws Exception {
		startGame();
		String robin = backend.createUser("Robin");
		// Makes 24 incoming messages and then one outgoing one, so m25 is the newest and sits on
		// the outgoing side.
		for (int i = 1; i <= 24; i++)
			backend.sendMessage(robin, me, "m" + i);
		backend.sendMessage(me, robin, "m25");
		ValvobexChatActivity chat = openChatWith("Robin");
		ListView list = (ListView) find(chat, "id/valvobexChatList");
		ListAdapter adapter = list.getAdapter();
		// Ten messages show at first: with 25 in total, rows 0..9 hold m16..m25, newest at the
		// bottom.
		ValvobexTestBackend.waitFor(() -> adapter.getCount() == 10);
		assertEquals("m25", messageText(list, 9, 2));
		assertEquals("m24", messageText(list, 8, 1));
		assertEquals("m16", messageText(list, 0, 1));

		// The first page is cached (20 of 25): one page more shows at once, the next is fetched.
		loadEarlier(list);
		// With 20 shown, row 0 is message 25 - 20 + 1 = m6.
		ValvobexTestBackend.waitFor(() -> adapter.getCount() == 20);
		assertEquals("m6", messageText(list, 0, 1));
		loadEarlier(list);
		// Only five older messages remain, so the count stops at 25 with m1 on top.
		ValvobexTestBackend.waitFor(() -> adapter.getCount() == 25);
		assertEquals("m1", messageText(list, 0, 1));
		assertEquals("m25", messageText(list, 24, 2));
	}

	@Test
	public void sentTextReachesTheOtherUserThroughUpdateAndAnEmptyMessageIsNotSent() throws Exception {
		startGame();
		String robin = backend.createUser("Robin");
		backend.sendMessage(robin, me, "Hi");
		ValvobexChatActivity chat = openChatWith("Robin");
		ListView list = (ListView) find(chat, "id/valvobexChatList");
		// The single incoming message is the only row before anything is sent.
		ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 1);

		// Send is tapped once with an empty field; the count reaching only 2 afterwards shows that
		// this tap sent nothing.
		find(chat, "id/valvobexChatSend").performClick();
		((TextView) find(chat, "id/valvobexChatEditText")).setText("Hello Robin");
		find(chat, "id/valvobexChatSend").performClick();
		ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Hello Robin", messageText(list, 1, 2));

		// Reading an update as the other user shows the text reached the backend addressed to
		// Robin and sent by me. Exactly one message also confirms the empty tap added nothing.
		JSONArray received = updateAs(robin).getJSONArray("messages");
		assertEquals(1, received.length());
		assertEquals("Hello Robin", received.getJSONObject(0).getString("message"));
		assertEquals(me, received.getJSONObject(0).getJSONObject("sender").getString("userId"));
	}

	@Test
	public void aSentImageIsUploadedAndTheChatShowsTheReturnedUrl() throws Exception {
		startGame();
		String robin = backend.createUser("Robin");
		// Twelve incoming messages fill the ten-row first page, so the image becomes the 13th
		// message.
		for (int i = 1; i <= 12; i++)
			backend.sendMessage(robin, me, "m" + i);
		ValvobexChatActivity chat = openChatWith("Robin");
		ListView list = (ListView) find(chat, "id/valvobexChatList");
		ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 10);

		// This button starts an activity for result. The test answers it with a bitmap in the data
		// extra, the way a camera result carries one.
		find(chat, "id/scringoButton1").performClick();
		Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The test expects index 0 of the chat's message list to be the image, whose text stays
		// null until the upload returns its URL.
		ValvobexTestBackend.waitFor(() -> chat.chat.messages.get(0).message != null);

		String url = chat.chat.messages.get(0).message;
		// The message text is the uploaded image's URL, built on the local backend's port.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + backend.getPort() + "/images/"));
		// A smaller copy is served under the same name with _small before the extension.
		assertTrue(fetch(url.replace(".jpg", "_small.jpg")).length > 0);
		JSONObject received = updateAs(robin).getJSONArray("messages").getJSONObject(0);
		assertEquals("image", received.getString("contentType"));
		assertEquals(url, received.getString("message"));

		// 13 messages are cached and 10 shown: the bottom row is the image.
		shadowOf(chat).clearNextStartedActivities();
		// Row 9 is the last of the ten shown rows, which holds the image.
		View row = list.getAdapter().getView(9, null, list);
		// The image row's progress indicator must be gone once the upload has ended.
		assertEquals(View.GONE, row.findViewById(ValvobexResources.getResourceId("id/scringoChatItemImageProgress2")).getVisibility());
		list.performItemClick(row, 9, 0);
		Intent photoScreen = shadowOf(chat).getNextStartedActivity();
		assertEquals(ValvobexPhotoActivity.class.getName(), photoScreen.getComponent().getClassName());
		assertEquals(url, photoScreen.getStringExtra("url"));
	}

	@Test
	public void composePicksAFollowedOrNearbyUserAndOpensTheChat() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The permission and a last-known GPS fix give the send-to screen a device location, so it
		// can list nearby users.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.08);
		here.setLongitude(34.78);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		startGame();
		String robin = backend.createUser("Robin"), kim = backend.createUser("Kim");
		// Robin is followed and Kim is only nearby, reporting a spot 0.001 degrees away from the
		// device's fix.
		call(backend, "favoriteAdd&appId=" + ValvobexPreferences.appId + "&userId=" + me + "&otherUserId=" + robin);
		call(backend, "update&appId=" + ValvobexPreferences.appId + "&userId=" + kim + "&longitude=34.781&latitude=32.081");
		backend.sendMessage(robin, me, "Hi");

		ValvobexInboxActivity inbox = openInbox();
		ValvobexTestBackend.waitFor(() -> rows(innerList(inbox)).getCount() == 1);
		find(inbox, "id/valvobexTitleRightButton").performClick();
		// launch runs the intent that the compose button recorded, since the tap itself only
		// records it.
		ValvobexSendToActivity sendTo = ValvobexTestBackend.launch(ValvobexSendToActivity.class, shadowOf(inbox).getNextStartedActivity()).get();
		ListView list = (ListView) find(sendTo, "id/valvobexSendToList");
		// Polls until both rows exist and the followed user sits above the nearby one; while a
		// user is missing, userRow returns -1 and keeps the condition false.
		ValvobexTestBackend.waitFor(() -> userRow(list, "Robin") >= 0 && userRow(list, "Kim") > userRow(list, "Robin"));

		list.performItemClick(null, userRow(list, "Kim"), 0);
		Intent chatIntent = shadowOf(sendTo).getNextStartedActivity();
		assertEquals(kim, ((ValvobexUserIdentifier) chatIntent.getSerializableExtra("user")).userId);
		ValvobexChatActivity chat = ValvobexTestBackend.launch(ValvobexChatActivity.class, chatIntent).get();
		// A chat with a user who has no earlier messages must stay open.
		assertFalse(chat.isFinishing());
		// The new, empty chat joins the inbox beside Robin's and is shown.
		ValvobexTestBackend.waitFor(() -> find(chat, "id/valvobexProgress").getVisibility() == View.GONE);
	}

	@Test
	public void aMessageFromTheAppOwnerOpensTheSystemMessageScreen() throws Exception {
		startGame();
		// OWNER as the sender makes this a message from the app owner.
		backend.sendMessage(ValvobexBackend.OWNER, me, "Welcome to the game");
		ValvobexTestBackend.waitFor(() -> ValvobexInboxController.instance.getNewChatsNumber() == 1);
		ValvobexInboxActivity inbox = openInbox();
		ListView list = innerList(inbox);
		ValvobexTestBackend.waitFor(() -> rows(list).getCount() == 1);

		// Position 1 is the first chat, because the header row takes position 0.
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(inbox).getNextStartedActivity();
		assertEquals(ValvobexSystemMessageActivity.class.getName(), intent.getComponent().getClassName());
		ValvobexSystemMessageActivity screen = ValvobexTestBackend.launch(ValvobexSystemMessageActivity.class, intent).get();
		assertEquals("Welcome to the game", ((TextView) find(screen, "id/valvobexSystemMessage")).getText().toString());

		// An HTML message reaches the page whole, its # and % included.
		ValvobexMessage html = (ValvobexMessage) intent.getSerializableExtra("message");
		// The test rewrites the recorded message into HTML and relaunches the screen with it. The
		// WebView's last loadDataWithBaseURL call must carry the extra data exactly as written.
		html.contentType = "text/html";
		html.extraData = "<p style=\"color:#c00\">100% free</p>";
		screen = ValvobexTestBackend.launch(ValvobexSystemMessageActivity.class, intent.putExtra("message", html)).get();
		assertEquals(html.extraData, shadowOf((WebView) find(screen, "id/valvobexSystemWebView")).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aLiveMessageAppearsInTheOpenChatAndOtherwiseRaisesTheInboxBadge() throws Exception {
		startGame();
		String robin = backend.createUser("Robin");
		backend.sendMessage(robin, me, "Hi");
		ValvobexInboxActivity inbox = openInbox();
		ListView inboxList = innerList(inbox);
		ValvobexTestBackend.waitFor(() -> rows(inboxList).getCount() == 1);
		inboxList.performItemClick(null, 1, 0);
		// The controller is kept so that the chat can be paused, stopped and destroyed later in
		// this test.
		ActivityController<ValvobexChatActivity> chatController = ValvobexTestBackend.launch(ValvobexChatActivity.class, shadowOf(inbox).getNextStartedActivity());
		ListView list = (ListView) find(chatController.get(), "id/valvobexChatList");
		ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 1);

		backend.sendMessage(robin, me, "Are you there?");
		// A message arriving while the chat is open is added to the chat's list.
		ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Are you there?", messageText(list, 1, 1));
		// The open chat counts the live message as read, leaving zero new messages.
		assertEquals(0, ValvobexPreferences.instance.userInfo.getNumberOfNewMessages(chatController.get().chat));

		// Once the chat's lifecycle has ended, the next message has no open chat and must go to
		// the inbox.
		chatController.pause().stop().destroy();
		backend.sendMessage(robin, me, "Bye then");
		ValvobexTestBackend.waitFor(() -> rowText(inboxList, 0, "id/scringoText2").equals("Bye then"));
		// The badge reads 1 because the earlier messages were read in the open chat and only the
		// last one counts.
		assertRow(inboxList, 0, "Robin", "Bye then", "1");
	}

	@Test
	public void aMessageArrivingBeforeTheSavedInboxIsLoadedJoinsItsChats() throws Exception {
		startGame();
		String robin = backend.createUser("Robin"), sam = backend.createUser("Sam");
		backend.sendMessage(robin, me, "Hello from Robin");
		// Robin's chat is counted before the controller is replaced.
		ValvobexTestBackend.waitFor(() -> ValvobexInboxController.instance.getNewChatsNumber() == 1);

		// As in a new process, the saved inbox is not loaded yet when Sam's message comes.
		ValvobexInboxController.instance = new ValvobexInboxController();
		backend.sendMessage(sam, me, "Hello from Sam");
		// A count of two shows that Robin's saved chat was merged with Sam's new one rather than
		// replaced by it.
		ValvobexTestBackend.waitFor(() -> ValvobexInboxController.instance.getNewChatsNumber() == 2);
		assertEquals(2, ValvobexInboxController.instance.getChats().size());
	}

	// ---------------------------------------------------------------------------------------------

	private void startGame() throws Exception {
		// Order matters here: me is read only after the game has signed a user in, and nameUser
		// then gives that user a name at the backend.
		game = ValvobexTestBackend.startGame();
		me = ValvobexPreferences.instance.userInfo.userId;
		ValvobexTestBackend.nameUser(backend, "Alex");
	}

	/** Opens the panel and taps its Inbox row. */
	private ValvobexInboxActivity openInbox() throws Exception {
		// Lets a test that never called startGame still open the inbox.
		if (game == null)
			startGame();
		return ValvobexTestBackend.openFromPanel(game, 1, ValvobexInboxActivity.class);
	}

	/** From the inbox, taps the chat with that user. */
	private ValvobexChatActivity openChatWith(String name) throws Exception {
		ValvobexInboxActivity inbox = openInbox();
		ListView list = innerList(inbox);
		// Waits for at least one chat before searching by name.
		ValvobexTestBackend.waitFor(() -> rows(list).getCount() > 0);
		for (int i = 0; i < rows(list).getCount(); i++) {
			if (rowText(list, i, "id/scringoText1").equals(name)) {
				// i + 1 because the header occupies list position 0, while rows() indexes the
				// wrapped adapter without it.
				list.performItemClick(null, i + 1, 0);
				return ValvobexTestBackend.launch(ValvobexChatActivity.class, shadowOf(inbox).getNextStartedActivity()).get();
			}
		}
		// Fails the test when no row carries that name.
		throw new AssertionError("no chat with " + name);
	}

	/**
	 * The pull-to-refresh view is a group that holds the actual ListView as a child; the first
	 * ListView child is returned.
	 */
	private static ListView innerList(Activity inbox) {
		ViewGroup pull = (ViewGroup) find(inbox, "id/valvobexList");
		for (int i = 0; i < pull.getChildCount(); i++)
			if (pull.getChildAt(i) instanceof ListView)
				return (ListView) pull.getChildAt(i);
		throw new AssertionError("no list");
	}

	private static ListAdapter rows(ListView list) {
		// Unwraps the header adapter, so row indexes start at the first chat.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String rowText(ListView list, int row, String id) {
		// Builds a fresh row view on each call (no convert view), so the text reflects the
		// adapter's current data.
		View view = rows(list).getView(row, null, list);
		return ((TextView) view.findViewById(ValvobexResources.getResourceId(id))).getText().toString();
	}

	private static void assertRow(ListView list, int row, String name, String text, String badge) {
		assertEquals(name, rowText(list, row, "id/scringoText1"));
		assertEquals(text, rowText(list, row, "id/scringoText2"));
		assertEquals(badge, rowText(list, row, "id/valvobexBadge"));
		// The badge must also be visible, not just hold the count.
		assertEquals(View.VISIBLE, rows(list).getView(row, null, list).findViewById(ValvobexResources.getResourceId("id/valvobexBadge")).getVisibility());
	}

	/** The text of a chat row, on the incoming (1) or outgoing (2) side. */
	private static String messageText(ListView list, int row, int side) {
		View view = list.getAdapter().getView(row, null, list);
		// Fails when the row sits on the other side, so the side is checked as well as the text.
		assertEquals(View.VISIBLE, view.findViewById(ValvobexResources.getResourceId(side == 1 ? "id/valvobexChatItemLeftLayout" : "id/valvobexChatItemRightLayout")).getVisibility());
		// Appends side to the id, giving scringoChatItemMessage1 or scringoChatItemMessage2.
		return ((TextView) view.findViewById(ValvobexResources.getResourceId("id/scringoChatItemMessage" + side))).getText().toString();
	}

	private static void loadEarlier(ListView list) {
		// The load-earlier control lives in the top row's view and must be visible before it is
		// tapped.
		View top = list.getAdapter().getView(0, null, list).findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier"));
		assertEquals(View.VISIBLE, top.getVisibility());
		top.performClick();
	}

	/**
	 * Returns the adapter position of the first USER item with that first name, or -1; section
	 * items are skipped by their type.
	 */
	private static int userRow(ListView list, String firstName) {
		ValvobexSendToAdapter adapter = (ValvobexSendToAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ValvobexSendToAdapter.SendToItem item = (ValvobexSendToAdapter.SendToItem) adapter.getItem(i);
			if (item.type == ValvobexSendToAdapter.SendToType.USER && firstName.equals(item.user.firstName))
				return i;
		}
		return -1;
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(PullToRefreshListView view) {
		// All events share one down time and are spaced 50 ms apart: down at y 10, moves to 60 and
		// then 900 for a long drag, up at 900.
		long t = SystemClock.uptimeMillis();
		float[] ys = {10, 60, 900, 900};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			MotionEvent event = MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0);
			view.dispatchTouchEvent(event);
			// Returns the event to the pool once it has been dispatched.
			event.recycle();
		}
	}

	private JSONObject updateAs(String userId) throws Exception {
		// Asks the backend for an update as that user, with messages wanted and change number 0.
		return call(backend, "update&appId=" + ValvobexPreferences.appId + "&userId=" + userId + "&wantMessages=1&changeNumber=0");
	}
}
