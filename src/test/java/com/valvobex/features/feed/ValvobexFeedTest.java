/*
 * Feed tests that set up backend state through call(), which sends commands as any user id, then
 * open the feed from the game panel and read its rows back by their visible text. startGame
 * launches the example game and records the SDK's own user id in me; most tests name that user
 * Dana so row texts are predictable. A row has three blocks, Post, Event and Like. rowTexts reads
 * the visible block, and indexOf searches all three to locate a row before tapping or inspecting
 * views in it. The list wraps ValvobexFeedAdapter in a HeaderViewListAdapter, so adapter() unwraps
 * it and positions in the helpers count feed items only, not the header.
 */
package com.valvobex.features.feed;

import static com.valvobex.ValvobexTestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.features.chatroom.ValvobexTopicActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.ValvobexBackend;

/**
 * The activity feed, opened from the panel or with the intents the SDK builds, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexFeedTest {
	/**
	 * Every call() names this app id, and the follows and feeds in the tests are scoped to it.
	 */
	private static final String APP = "valvobex-example";
	private final ValvobexBackend backend = ValvobexTestBackend.start();
	/**
	 * The controller is kept so a test can drive the game's lifecycle after the feed closes.
	 */
	private ActivityController<ValvobexExampleGame> gameController;
	private ValvobexExampleGame game;
	/**
	 * The SDK user's id, set by startGame; it is null until then.
	 */
	private String me;

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void anEmptyFeedShowsTheAppMessageForAGuest() throws Exception {
		// No first name is set, and the feed's message asks the user to sign in.
		startGame(null);
		ValvobexFeedActivity feed = openFeedFromPanel();
		ListView list = list(feed);
		// The progress view going away marks the end of loading.
		waitFor(() -> feed.findViewById(id("id/valvobexProgress")).getVisibility() == View.GONE);
		// The wrapped adapter has no items, while the outer list still has its header row at
		// position 0.
		assertEquals(0, adapter(list).getCount());
		TextView message = (TextView) list.getAdapter().getView(0, null, list).findViewById(id("id/valvobexMakeTheMost"));
		assertEquals("Sign in to see what your friends are doing in Valvobex Example", message.getText().toString());
	}

	@Test
	public void theOwnFeedListsPostsFollowsJoinsCommentsAndLikesNewestFirst() throws Exception {
		startGame("Dana");
		String robin = backend.createUser("Robin");
		// Dana follows Robin, so Robin's activity appears in Dana's feed.
		call("favoriteAdd", me, "otherAppId", APP, "otherUserId", robin);

		// What the host posts and what the followed user does reach the SDK through its update loop.
		ValvobexHelper.sendFeed("reached level 3", null, null, null, null, null);
		// sendFeed is asynchronous; the test waits until the backend holds one message before
		// reading its id.
		waitFor(() -> call("getFeed2", me).getJSONArray("messages").length() == 1);
		int post = call("getFeed2", me).getJSONArray("messages").getJSONObject(0).getInt("id");
		// Robin likes Dana's post, using its id both as the liked object and as the feed id.
		call("like", robin, "object", "" + post, "objectType", "POST", "feedId", "" + post);
		// feedSize counts the controller's items; 2 means the post and Robin's like have arrived.
		waitFor(() -> feedSize() == 2);
		// With publish set, Robin following Dana produces a "started following" item.
		call("favoriteAdd", robin, "otherAppId", APP, "otherUserId", me, "publish", "1");
		call("sendJoinedFeed", robin);
		int topic = call("getChatroomData", robin, "object", "room-1", "objectType", "OTHER", "title", "Level 3 tips", "text", "room-1").getInt("topicId");
		call("sendCommentFeed", robin, "topicId", "" + topic);
		// Five items: post, like, follow, join and comment.
		waitFor(() -> feedSize() == 5);

		ListView list = list(openFeedFromPanel());
		// Newest first: the comment is the last action taken, and Dana's own post is the first.
		assertEquals(Arrays.asList("Robin commented on Level 3 tips", "Robin joined Valvobex Example", "Robin started following Dana",
				"Robin liked an activity", "Dana reached level 3"), rowTexts(list));
		// A row's follow button unfollows at the backend.
		tap(list, "joined", "id/valvobexFeedItemEventFollow");
		// The backend's direction-1 list of users for Dana must become empty.
		waitFor(() -> call("getOtherFavorites", me, "otherAppId", APP, "otherUserId", me, "direction", "1").getJSONArray("users").length() == 0);
	}

	@Test
	public void anotherUsersFeedShowsTheirActivityFromGetOtherFeed() throws Exception {
		startGame("Dana");
		String robin = backend.createUser("Robin");
		String kim = backend.createUser("Kim");
		call("favoriteAdd", me, "otherAppId", APP, "otherUserId", robin);
		call("sendFeed2", robin, "message", "found the key");
		// Dana follows only Robin, so Kim's post stays out of Dana's feed.
		call("sendFeed2", kim, "message", "lost the key");
		ValvobexHelper.sendFeed("reached level 3", null, null, null, null, null);
		// Waiting for a later second gives the like a later backend time than the posts, so it
		// sorts above them.
		nextSecond();
		// Kim's post id is read from Kim's own feed, since Dana's feed does not contain it.
		int kimsPost = call("getOtherFeed2", me, "otherAppId", APP, "otherUserId", kim).getJSONArray("messages").getJSONObject(0).getInt("id");
		call("like", robin, "object", "" + kimsPost, "objectType", "POST", "feedId", "" + kimsPost);

		// Robin's avatar in the own feed opens the profile, whose Posts button passes the same user on.
		ValvobexFeedActivity ownFeed = openFeedFromPanel();
		ListView ownList = list(ownFeed);
		// Three items: Dana's post, Robin's post and Robin's like of Kim's post.
		waitFor(() -> adapter(ownList).getCount() == 3);
		adapter(ownList).getView(indexOf(ownList, "found the key"), null, ownList).findViewById(id("id/valvobexFeedItemUserImage")).performClick();
		Intent profile = shadowOf(ownFeed).getNextStartedActivity();
		assertEquals(ValvobexProfileActivity.class.getName(), profile.getComponent().getClassName());
		// This intent is the one the profile's Posts button would send, carrying the same
		// serialized user.
		Intent posts = new Intent(ownFeed, ValvobexFeedActivity.class).putExtra("user", profile.getSerializableExtra("user"));

		ListView list = list(ValvobexTestBackend.launch(ValvobexFeedActivity.class, posts).get());
		// Robin's feed holds only his like and his post; Kim's and Dana's posts are excluded.
		waitFor(() -> adapter(list).getCount() == 2);
		assertEquals(Arrays.asList("Robin liked an activity", "Robin found the key"), rowTexts(list));
	}

	@Test
	public void likesOfAPostAndOfAnImageAreCountedAtTheBackendAndKeptAcrossARestart() throws Exception {
		startGame("Dana");
		String robin = backend.createUser("Robin");
		// An image URL served from the backend's /gen/ path, used as the liked object.
		String image = "http://127.0.0.1:" + backend.getPort() + "/gen/ff8800.png";
		call("favoriteAdd", me, "otherAppId", APP, "otherUserId", robin);
		call("sendFeed2", robin, "message", "found the key");
		// Robin's like gives the image one like before Dana taps.
		call("like", robin, "object", image, "objectType", "IMAGE", "objectDesc", "a sunset");
		// The post id is taken from the first message of Dana's feed.
		String post = "" + call("getFeed2", me).getJSONArray("messages").getJSONObject(0).getInt("id");

		ListView list = list(openFeedFromPanel());
		waitFor(() -> adapter(list).getCount() == 2);
		tap(list, "found the key", "id/valvobexFeedItemPostLike");
		tap(list, "a sunset", "id/valvobexFeedItemLikeLike");
		// Right after the taps the post goes from 0 to 1 likes and the image from 1 to 2, with
		// both hearts on.
		assertLike(list, "found the key", "Post", "1", "valvobex_like_on");
		assertLike(list, "a sunset", "Like", "2", "valvobex_like_on");
		waitFor(() -> call("getLikes", me, "object", post).getInt("numLikes") == 1 && call("getLikes", me, "object", image).getInt("numLikes") == 2);

		// After the restart, the counts and hearts on screen have to come from what the backend
		// returns.
		ValvobexTestBackend.restartProcess();
		startGame(null);
		ListView again = list(openFeedFromPanel());
		waitFor(() -> adapter(again).getCount() == 3);
		assertLike(again, "found the key", "Post", "1", "valvobex_like_on");
		assertLike(again, "a sunset", "Like", "2", "valvobex_like_on");
		tap(again, "found the key", "id/valvobexFeedItemPostLike");
		tap(again, "a sunset", "id/valvobexFeedItemLikeLike");
		// A second tap takes each like back: the post returns to 0, the image to 1, and both
		// hearts turn off.
		assertLike(again, "found the key", "Post", "0", "valvobex_like_off");
		assertLike(again, "a sunset", "Like", "1", "valvobex_like_off");
		waitFor(() -> call("getLikes", me, "object", post).getInt("numLikes") == 0 && call("getLikes", me, "object", image).getInt("numLikes") == 1);
	}

	@Test
	public void aLikedImageShowsItsCommentCountAndOpensItsTopic() throws Exception {
		startGame("Dana");
		String robin = backend.createUser("Robin");
		String image = "http://127.0.0.1:" + backend.getPort() + "/gen/3366ff.png";
		call("favoriteAdd", me, "otherAppId", APP, "otherUserId", robin);
		// A topic for the image, with one comment from Robin, supplies the comment count the row
		// shows.
		int topic = call("getChatroomData", robin, "object", image, "objectType", "IMAGE", "title", "a sunset", "text", image).getInt("topicId");
		call("addComment", robin, "topicId", "" + topic, "text", "so orange");
		call("like", robin, "object", image, "objectType", "IMAGE", "objectDesc", "a sunset");

		ValvobexFeedActivity feed = openFeedFromPanel();
		ListView list = list(feed);
		waitFor(() -> adapter(list).getCount() == 1);
		// The row asks getChatroomData for the count when it is drawn.
		final View[] comments = new View[1];
		waitFor(() -> {
			// The row is rebuilt on each poll, and the main looper is idled so callbacks posted by
			// the count request are applied before the text is read.
			comments[0] = adapter(list).getView(0, null, list).findViewById(id("id/valvobexFeedItemLikeComment"));
			shadowOf(Looper.getMainLooper()).idle();
			return "1".equals(((TextView) comments[0].findViewById(id("id/valvobexLikeNumber"))).getText().toString());
		});
		comments[0].performClick();
		Intent opened = shadowOf(feed).getNextStartedActivity();
		assertEquals(ValvobexTopicActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(topic, opened.getIntExtra("topicId", 0));
		// The topic opens by its id, with isClean set.
		assertTrue(opened.getBooleanExtra("isClean", false));
	}

	@Test
	public void aLikedTopicReadsLikedAPostAndARecycledPostRowOpensNoTopic() throws Exception {
		startGame("Dana");
		String robin = backend.createUser("Robin");
		String image = "http://127.0.0.1:" + backend.getPort() + "/gen/33cc66.png";
		call("favoriteAdd", me, "otherAppId", APP, "otherUserId", robin);
		int topic = call("getChatroomData", robin, "object", image, "objectType", "IMAGE", "title", "a meadow", "text", image).getInt("topicId");
		call("sendFeed2", robin, "message", "found the key", "descImageUrl", image);
		// Robin likes the topic itself, and the feed shows that as "liked a post".
		call("like", robin, "topicId", "" + topic, "objectType", "TOPIC");

		ValvobexFeedActivity feed = openFeedFromPanel();
		ListView list = list(feed);
		waitFor(() -> adapter(list).getCount() == 2);
		View row = adapter(list).getView(indexOf(list, "a post"), null, list);
		assertEquals("Robin liked a post", ((TextView) row.findViewById(id("id/valvobexFeedItemPostText"))).getText().toString());
		// The liked-topic row is passed as convertView for the post row, so the same view is
		// recycled.
		row = adapter(list).getView(indexOf(list, "found the key"), row, list);
		row.findViewById(id("id/valvobexFeedItemPostItemImage")).performClick();
		// Tapping the recycled row's item image starts no activity.
		assertNull(shadowOf(feed).getNextStartedActivity());
	}

	@Test
	public void aPostsActionButtonReachesTheHostsEventHandler() throws Exception {
		startGame("Dana");
		// The last two arguments are the action button's label and its payload, which reaches the
		// game as "post:bonus-1".
		ValvobexHelper.sendFeed("unlocked the bonus level", null, null, null, "Play", "bonus-1");
		ValvobexFeedActivity feed = openFeedFromPanel();
		ListView list = list(feed);
		waitFor(() -> adapter(list).getCount() == 1);
		TextView action = (TextView) adapter(list).getView(0, null, list).findViewById(id("id/valvobexFeedItemPostAction"));
		assertEquals("Play", action.getText().toString());
		action.performClick();
		// Tapping the action closes the feed.
		assertTrue(feed.isFinishing());

		// The game comes back to the front when the feed closes.
		gameController.pause().stop().restart().start().resume();
		assertEquals(Arrays.asList("post:bonus-1"), game.events);
	}

	@Test
	public void theSuggestionsHeaderShowsSuggestedUsersAndFollowsThemAll() throws Exception {
		startGame("Dana");
		String robin = backend.createUser("Robin");
		String kim = backend.createUser("Kim");
		ValvobexFeedActivity feed = openFeedFromPanel();
		ListView list = list(feed);
		// The header at position 0 of the outer adapter carries the welcome text and the
		// suggestions.
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("Welcome to Valvobex Example", ((TextView) header.findViewById(id("id/valvobexAppName"))).getText().toString());
		// The suggestions appear after they load; the two other users created above are the ones
		// suggested.
		waitFor(() -> header.findViewById(id("id/valvobexSuggest")).getVisibility() == View.VISIBLE);
		LinearLayout users = (LinearLayout) header.findViewById(id("id/valvobexSuggestUsersLayout"));
		assertEquals(2, users.getChildCount());
		TextView followAll = (TextView) header.findViewById(id("id/valvobexFollowAll"));
		assertEquals("Follow all 2 people", followAll.getText().toString());

		users.getChildAt(0).performClick();
		Intent profile = shadowOf(feed).getNextStartedActivity();
		assertEquals(ValvobexProfileActivity.class.getName(), profile.getComponent().getClassName());
		// Which user comes first is not fixed, so the test only checks that it is one of the two.
		assertTrue(Arrays.asList(robin, kim).contains(((ValvobexUserIdentifier) profile.getSerializableExtra("user")).userId));

		followAll.performClick();
		// The suggestions hide at once on the tap, before the backend confirms.
		assertEquals(View.GONE, header.findViewById(id("id/valvobexSuggest")).getVisibility());
		// Then the backend's direction-1 list for Dana holds both users.
		waitFor(() -> call("getOtherFavorites", me, "otherAppId", APP, "otherUserId", me, "direction", "1").getJSONArray("users").length() == 2);
		// Each follow is published, and the update loop brings it into the follower's own feed.
		waitFor(() -> adapter(list).getCount() == 2);
		List<String> rows = rowTexts(list);
		assertTrue(rows.containsAll(Arrays.asList("Dana started following Robin", "Dana started following Kim")));
	}

	/** Taps a view of the first row whose text contains the given words. */
	private void tap(ListView list, String words, String view) {
		// Each tap rebuilds the row with a null convertView, so the click goes to a freshly bound
		// view.
		adapter(list).getView(indexOf(list, words), null, list).findViewById(id(view)).performClick();
	}

	/** Checks the like count and heart of the row whose text contains the given words. */
	private void assertLike(ListView list, String words, String block, String count, String drawable) {
		View row = adapter(list).getView(indexOf(list, words), null, list);
		// The ids differ by block: a Post row uses …PostLikeNumber and …PostLikeImage, a Like row
		// uses …LikeLikeNumber and …LikeLikeImage.
		String prefix = block.equals("Post") ? "id/valvobexFeedItemPost" : "id/valvobexFeedItemLikeLike";
		assertEquals(count, ((TextView) row.findViewById(id(prefix + (block.equals("Post") ? "LikeNumber" : "Number")))).getText().toString());
		ImageView heart = (ImageView) row.findViewById(id(prefix + (block.equals("Post") ? "LikeImage" : "Image")));
		// The heart is identified by the resource id its drawable was created from.
		assertEquals(id("drawable/" + drawable), shadowOf(heart.getDrawable()).getCreatedFromResId());
	}

	private int indexOf(ListView list, String words) {
		for (int i = 0; i < adapter(list).getCount(); i++) {
			View row = adapter(list).getView(i, null, list);
			// All three blocks are searched, hidden ones included, and the first matching row
			// wins; no match fails the test.
			for (String block : new String[] {"Post", "Event", "Like"})
				if (((TextView) row.findViewById(id("id/valvobexFeedItem" + block + "Text"))).getText().toString().contains(words))
					return i;
		}
		throw new AssertionError("no row with " + words);
	}

	/** Waits until the clock is in a later second, so the backend's times (in seconds) differ. */
	private static void nextSecond() throws Exception {
		// Whole seconds since the epoch; the wait ends once the integer division gives a larger
		// value.
		long second = System.currentTimeMillis() / 1000;
		waitFor(() -> System.currentTimeMillis() / 1000 > second);
	}

	/** The rows of the list that are shown, each as the text of its visible block. */
	private List<String> rowTexts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter(list).getCount(); i++) {
			View row = adapter(list).getView(i, null, list);
			// Rows whose item layout is hidden are left out of the list of texts.
			if (row.findViewById(id("id/valvobexFeedItemLayout")).getVisibility() != View.VISIBLE)
				continue;
			// The Like block takes precedence over Event, and Post is the fallback.
			String block = row.findViewById(id("id/valvobexFeedItemLike")).getVisibility() == View.VISIBLE ? "Like"
					: row.findViewById(id("id/valvobexFeedItemEvent")).getVisibility() == View.VISIBLE ? "Event" : "Post";
			texts.add(((TextView) row.findViewById(id("id/valvobexFeedItem" + block + "Text"))).getText().toString());
		}
		return texts;
	}

	private void startGame(String name) throws Exception {
		gameController = ValvobexTestBackend.startGameController();
		game = gameController.get();
		me = ValvobexPreferences.instance.userInfo.userId;
		if (name != null) {
			// The name is set at the backend and in the local user so rows built now show it
			// without a reload.
			call("setUserData", me, "firstName", name);
			ValvobexPreferences.instance.user.firstName = name;
		}
	}

	private ValvobexFeedActivity openFeedFromPanel() throws Exception {
		// Panel row 0 opens the feed.
		return ValvobexTestBackend.openFromPanel(game, 0, ValvobexFeedActivity.class);
	}

	private static int feedSize() {
		// Before the first load the controller has no item list, which counts as 0.
		return ValvobexFeedController.instance.getItems() == null ? 0 : ValvobexFeedController.instance.getItems().size();
	}

	private static ListView list(ValvobexFeedActivity feed) {
		return (ListView) feed.findViewById(id("id/valvobexFeedList"));
	}

	private static ValvobexFeedAdapter adapter(ListView list) {
		return (ValvobexFeedAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static int id(String name) {
		return ValvobexResources.getResourceId(name);
	}

	/** Sends a command to the backend stand-in as the given user, as another device of the app would. */
	private JSONObject call(String command, String userId, String... params) throws Exception {
		// Builds "command&appId=…&userId=…", then appends each name/value pair with its value
		// URL-encoded; e.g. call("like", robin, "object", "12") adds "&object=12". params must
		// come in pairs, since an odd count makes params[i + 1] throw.
		StringBuilder query = new StringBuilder(command).append("&appId=").append(APP).append("&userId=").append(userId);
		for (int i = 0; i < params.length; i += 2)
			query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		JSONObject json = ValvobexTestBackend.call(backend, query.toString());
		// Any error field in the reply fails the test at once.
		assertNull(json.opt("error"));
		return json;
	}
}
