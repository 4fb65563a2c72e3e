/*
 * Robolectric tests for the sticker keyboard, photo messages and sticker store, each run against a
 * local test backend. Each test instance starts its own backend, and stop() shuts it down after
 * the test. The helpers build up state in a fixed order. startSignedUp signs in and waits for the
 * installed packs. openChat adds a friend whose incoming message creates the inbox chat, then
 * launches the chat screen. openKeyboard taps the Stickers button and returns the popup it shows.
 * Backend replies arrive asynchronously, so assertions on them poll through
 * ValvobexTestBackend.waitFor. The friend field links openChat to the later lookups of that chat.
 */
package com.valvobex.features.keyboard;

import static com.valvobex.ValvobexTestBackend.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexSticker;
import com.valvobex.api.ValvobexStickerPack;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.chatroom.ValvobexTopicActivity;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.features.profile.ValvobexSignUpListener;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexSignUpUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.ValvobexBackend;

@RunWith(RobolectricTestRunner.class)
public class ValvobexStickersTest {
	/**
	 * Initialised per instance, and JUnit creates one instance per test method, so no backend
	 * state carries over between tests.
	 */
	private final ValvobexBackend backend = ValvobexTestBackend.start();
	/**
	 * Set only by openChat. chatWith calls equals on its argument, so tests that look up this chat
	 * must call openChat first.
	 */
	private String friend;

	@After
	public void stop() {
		backend.stop();
	}

	/** Starts, connects Twitter as "Alex" (as the profile does), and waits for the installed packs. */
	private void startSignedUp() throws Exception {
		ValvobexTestBackend.startGame();
		// The listener turns an error code into an AssertionError, so a failed sign-in surfaces as
		// that error.
		ValvobexSignUpUtils.connectSocial(3, true, 4711L, "Alex", "", null, null, null, new ValvobexSignUpListener() {
			public void onSuccess(String userId) {
			}

			public void onError(String errorCode) {
				throw new AssertionError(errorCode);
			}
		});
		// Waits for both conditions, because the tests that follow read the signed-in user and the
		// pack list.
		ValvobexTestBackend.waitFor(() -> !ValvobexPreferences.instance.user.isAnonymous()
				&& ValvobexStickerController.instance.getStickerPacks() != null);
	}

	/** Opens the chat with a friend who wrote first, as the inbox row does. */
	private ValvobexChatActivity openChat() throws Exception {
		startSignedUp();
		friend = backend.createUser("Robin");
		// The friend writes first so that the inbox gains a chat with them, which the next wait
		// polls for.
		backend.sendMessage(friend, ValvobexPreferences.instance.userInfo.userId, "Hi there");
		ValvobexTestBackend.waitFor(() -> chatWith(friend) != null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValvobexChatActivity.class);
		// The chat screen identifies its partner through the chat's userIdentifier under the
		// "user" extra.
		intent.putExtra("user", chatWith(friend).userIdentifier);
		final ValvobexChatActivity chat = ValvobexTestBackend.launch(ValvobexChatActivity.class, intent).get();
		// The chat has loaded once its progress bar is gone.
		ValvobexTestBackend.waitFor(() -> find(chat, "id/valvobexProgress").getVisibility() != View.VISIBLE);
		return chat;
	}

	/**
	 * Linear scan of the inbox by user id. It returns null until the chat exists, and the waits
	 * rely on that null.
	 */
	private static ValvobexChat chatWith(String userId) {
		for (ValvobexChat chat : ValvobexInboxController.instance.getChats()) {
			if (userId.equals(chat.userIdentifier.userId)) {
				return chat;
			}
		}
		return null;
	}

	private static View button(Activity activity, String description) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches the whole window by content description. get(0) throws when nothing matches,
		// which fails the test.
		activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.get(0);
	}

	/** Opens the sticker panel with the smiley button and returns it. */
	private static PopupWindow openKeyboard(Activity activity) throws Exception {
		button(activity, "Stickers").performClick();
		// Robolectric records the latest popup shown in the application. The wait covers any delay
		// before it is actually showing.
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ValvobexTestBackend.waitFor(() -> popup.isShowing());
		return popup;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> list = new ArrayList<T>();
		if (type.isInstance(root)) {
			list.add((T) root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				list.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return list;
	}

	/** Taps the first sticker of the pager's current page. */
	private static void tapFirstSticker(View popupView) throws Exception {
		// Waits for a grid because the pager's pages may be populated after the panel opens.
		final ViewPager pager = views(popupView, ViewPager.class).get(0);
		ValvobexTestBackend.waitFor(() -> views(pager, GridView.class).size() > 0);
		GridView grid = views(pager, GridView.class).get(0);
		// getView with a null convertView builds a fresh row, so clicking its image runs the
		// adapter's own listener without the row being on screen.
		View item = grid.getAdapter().getView(0, null, grid);
		find(item, "id/valvobexImage").performClick();
	}

	@Test
	public void theSmileyOpensPagesOfInstalledPacksAndATappedStickerIsSentInTheChat() throws Exception {
		final ValvobexChatActivity chat = openChat();
		PopupWindow popup = openKeyboard(chat);
		View panel = popup.getContentView();

		// Toolbar: Recent, one button per installed pack, and "+".
		LinearLayout toolbar = (LinearLayout) find(panel, "id/valvobexStickerToolbar");
		// Two extra children: Recent first and "+" last. With one installed pack the toolbar has 3
		// children.
		assertEquals(ValvobexStickerController.instance.getStickerPacks().size() + 2, toolbar.getChildCount());
		final ViewPager pager = views(panel, ViewPager.class).get(0);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, find(panel, "id/valvobexPageIndicator").getVisibility());

		tapFirstSticker(panel);
		// Tapping a sticker closes the panel.
		assertFalse(popup.isShowing());
		final ValvobexStickerPack dots = ValvobexStickerController.instance.getStickerPacks().get(0);
		final ListView list = (ListView) chat.findViewById(ValvobexResources.getResourceId("id/valvobexChatList"));
		// Two rows: the friend's greeting plus the sticker just sent.
		ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 2);
		// The test expects the newest message at index 0 of the chat's message list.
		ValvobexMessage sent = chatWith(friend).messages.get(0);
		assertEquals("sticker", sent.contentType);
		// A sticker message carries the sticker's URL as its text.
		assertEquals(dots.stickers.get(0).url, sent.message);
		// The sticker is now on the Recent tab.
		openKeyboard(chat);
		// Child 0 of the toolbar is the Recent button.
		toolbar.getChildAt(0).performClick();
		final String url = dots.stickers.get(0).url;
		// Recent must show exactly one grid with one item, and that item must be the sticker just
		// sent.
		ValvobexTestBackend.waitFor(() -> views(pager, GridView.class).size() == 1
				&& views(pager, GridView.class).get(0).getAdapter().getCount() == 1
				&& url.equals(((ValvobexSticker) views(pager, GridView.class).get(0).getAdapter().getItem(0)).url));
		// Back closes the open panel and leaves the chat open.
		chat.onBackPressed();
		assertFalse(popup.isShowing());
		assertFalse(chat.isFinishing());
	}

	@Test
	public void aStickerTappedInATopicIsPostedAsAComment() throws Exception {
		startSignedUp();
		// Passing true requests the topic list. The wait needs it to be non-null and non-empty
		// before get(0).
		ValvobexChatroomController.instance.getTopics(true);
		ValvobexTestBackend.waitFor(() -> ValvobexChatroomController.instance.getTopics() != null
				&& !ValvobexChatroomController.instance.getTopics().isEmpty());
		final ValvobexTopic topic = ValvobexChatroomController.instance.getTopics().get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValvobexTopicActivity.class);
		intent.putExtra("topicId", topic.id);
		ValvobexTopicActivity screen = ValvobexTestBackend.launch(ValvobexTopicActivity.class, intent).get();

		// Topic screens use the same keyboard and helper as chats.
		tapFirstSticker(openKeyboard(screen).getContentView());
		final String url = ValvobexStickerController.instance.getStickerPacks().get(0).stickers.get(0).url;
		// Polls the topic's comments until one is a sticker whose text is the tapped sticker's
		// URL.
		ValvobexTestBackend.waitFor(() -> {
			for (ValvobexTopic.Comment comment : ValvobexChatroomController.instance.getTopicById(topic.id).comments) {
				if ("sticker".equals(comment.contentType) && url.equals(comment.text)) {
					return true;
				}
			}
			return false;
		});
	}

	/** Taps the camera button and answers the chooser with a camera picture. */
	private ValvobexChatActivity sendPhoto() throws Exception {
		final ValvobexChatActivity chat = openChat();
		button(chat, "Photo").performClick();
		// The photo button starts a chooser for a result. The request code ties the reply to the
		// photo flow.
		ShadowActivity.IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(ValvobexFeatureActivity.VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE, chooser.requestCode);
		// Robolectric also records the chooser in the plain started-activities queue. This drains
		// it, so a later getNextStartedActivity returns the photo viewer instead.
		shadowOf(chat).getNextStartedActivity();
		// A 640 by 480 bitmap returned under "data", as a camera thumbnail reply carries it.
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		// Finished only once the newest message is an image with a URL, that is, once the upload
		// has been answered.
		ValvobexTestBackend.waitFor(() -> "image".equals(chatWith(friend).messages.get(0).contentType)
				&& chatWith(friend).messages.get(0).message != null);
		return chat;
	}

	@Test
	public void thePhotoButtonPicksAPictureThatIsSentAsAnImageMessage() throws Exception {
		ValvobexChatActivity chat = sendPhoto();
		ListView list = (ListView) chat.findViewById(ValvobexResources.getResourceId("id/valvobexChatList"));
		// Two rows: the greeting and the photo.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(chatWith(friend).messages.get(0).message.startsWith("http://127.0.0.1:" + backend.getPort() + "/"));
	}

	@Test
	public void tappingAnImageMessageShowsThePhotoFullSize() throws Exception {
		ValvobexChatActivity chat = sendPhoto();
		ListView list = (ListView) chat.findViewById(ValvobexResources.getResourceId("id/valvobexChatList"));
		// Taps the last adapter position, which the test expects to be the photo row.
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		Intent intent = shadowOf(chat).getNextStartedActivity();
		assertEquals(ValvobexPhotoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(chatWith(friend).messages.get(0).message, intent.getStringExtra("url"));

		final ValvobexPhotoActivity photo = ValvobexTestBackend.launch(ValvobexPhotoActivity.class, intent).get();
		final ImageView image = (ImageView) photo.findViewById(ValvobexResources.getResourceId("id/valvobexImage"));
		// The full image, not the "_small.jpg" variant the chat row shows.
		ValvobexTestBackend.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 640);
		assertEquals(View.GONE, photo.findViewById(ValvobexResources.getResourceId("id/valvobexProgress")).getVisibility());
	}

	@Test
	public void packsListedInTheUserDataAreFetchedInstalledAndKeptForTheNextStart() throws Exception {
		// No sign-in here: the packs come from the anonymous user's data.
		ValvobexTestBackend.startGame();
		ValvobexTestBackend.waitFor(() -> ValvobexStickerController.instance.getStickerPacks() != null);
		ValvobexStickerPack dots = ValvobexStickerController.instance.getStickerPacks().get(0);
		assertEquals(1, ValvobexStickerController.instance.getStickerPacks().size());
		assertEquals("Dots", dots.title);
		assertEquals(3, dots.stickers.size());
		// The pack with id 1 must be reported as installed.
		assertEquals(ValvobexStickerController.StickerStatus.INSTALLED, ValvobexStickerController.instance.getStatus(1));

		// The next start reads the packs from the device; the server's sticker data is not needed.
		ValvobexTestBackend.restartProcess();
		// The next getStickerData call fails. Without stored packs, the second start would have no
		// pack list.
		backend.failNext("getStickerData", "OFFLINE");
		ValvobexTestBackend.startGame();
		// Asserted straight after startGame without waiting, so the stored packs must be available
		// at once.
		assertEquals(1, ValvobexStickerController.instance.getStickerPacks().size());
		assertEquals(dots.stickers.get(2).url, ValvobexStickerController.instance.getStickerPacks().get(0).stickers.get(2).url);
	}

	/**
	 * Checks that the intent targets the store, launches it, and waits for its 3 pack rows.
	 */
	private static ListView openStore(Intent intent) throws Exception {
		assertEquals(ValvobexStickerStoreActivity.class.getName(), intent.getComponent().getClassName());
		ValvobexStickerStoreActivity store = ValvobexTestBackend.launch(ValvobexStickerStoreActivity.class, intent).get();
		final ListView list = (ListView) store.findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 3);
		return list;
	}

	private static View row(ListView list, int position) {
		// A fresh row view from the adapter, reflecting the current state of that position.
		return list.getAdapter().getView(position, null, list);
	}

	/** The row's button, found by its text (the last match: a subtitle may say the same). */
	private static View buttonWithText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Returns the parent of the matching text, which is the button container whose enabled
		// state the tests check.
		return (View) found.get(found.size() - 1).getParent();
	}

	@Test
	public void thePlusOpensTheStoreWhereAFreePackInstallsAndAPaidPackStaysBehindBilling() throws Exception {
		ValvobexChatActivity chat = openChat();
		View panel = openKeyboard(chat).getContentView();
		final LinearLayout toolbar = (LinearLayout) find(panel, "id/valvobexStickerToolbar");
		// The last toolbar child is "+".
		toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
		final ListView list = openStore(shadowOf(chat).getNextStartedActivity());

		// Row 0 is the pack that is already installed, so its button is disabled.
		assertFalse(buttonWithText(row(list, 0), "Installed").isEnabled());
		// Gems is paid: billing answers unpaid and no app public key is set, so the store's billing
		// setup stops at the key check and the pack never gets a price: a disabled spinner.
		View gems = row(list, 1);
		assertEquals(View.VISIBLE, views(gems, ProgressBar.class).get(0).getVisibility());
		assertFalse(((View) views(gems, ProgressBar.class).get(0).getParent()).isEnabled());
		assertFalse(ValvobexStickerStoreController.instance.initialized);

		// Row 2 is the free pack. Tapping it installs the pack with id 3.
		View free = buttonWithText(row(list, 2), "Free");
		assertTrue(free.isEnabled());
		free.performClick();
		ValvobexTestBackend.waitFor(() -> ValvobexStickerController.instance.getStatus(3) == ValvobexStickerController.StickerStatus.INSTALLED);
		// Installing shows a spinner in the row. The wait ends once that spinner is gone again.
		ValvobexTestBackend.waitFor(() -> !views(row(list, 2), ProgressBar.class).isEmpty()
				&& views(row(list, 2), ProgressBar.class).get(0).getVisibility() == View.GONE);
		assertFalse(buttonWithText(row(list, 2), "Installed").isEnabled());
		// The chat's keyboard now has a button for it too: Recent, Dots, Shapes and "+".
		ValvobexTestBackend.waitFor(() -> toolbar.getChildCount() == 4);
	}

	@Test
	public void aPackScreenShowsThePackStickersWithTheSameButton() throws Exception {
		ValvobexTestBackend.startGame();
		// The keyboard's "+" starts the store with no extras.
		ListView list = openStore(new Intent(RuntimeEnvironment.getApplication(), ValvobexStickerStoreActivity.class));
		// Position 1 is the Gems row, and tapping it opens that pack's screen.
		list.performItemClick(null, 1, 1);
		// The list's context is the store activity, which started the pack screen.
		Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		ValvobexStickerPackActivity pack = ValvobexTestBackend.launch(ValvobexStickerPackActivity.class, intent).get();

		final GridView grid = (GridView) pack.findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		ValvobexTestBackend.waitFor(() -> grid.getAdapter().getCount() == 3);
		View screen = pack.getWindow().getDecorView();
		ArrayList<View> title = new ArrayList<View>();
		screen.findViewsWithText(title, "Gems", View.FIND_VIEWS_WITH_TEXT);
		assertFalse(title.isEmpty());
		ProgressBar spinner = null;
		// The last ProgressBar whose parent is a RelativeLayout is taken as the price button's
		// spinner.
		for (ProgressBar bar : views(screen, ProgressBar.class)) {
			if (bar.getParent() instanceof android.widget.RelativeLayout) {
				spinner = bar;
			}
		}
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertFalse(((View) spinner.getParent()).isEnabled());
	}
}
