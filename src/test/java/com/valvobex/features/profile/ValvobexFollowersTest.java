/*
 * Checks the followers and following lists opened from the profile panel counters, using the
 * helpers of ValvobexProfileTestBase. Two new users favorite the signed-in user through a direct
 * backend call. The followers list must then show both names, and its search box must filter them.
 * Following one of them back from their row must put that user on the following list.
 */
package com.valvobex.features.profile;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexFollowersTest extends ValvobexProfileTestBase {

	/**
	 * Builds a fresh view for every adapter position and reads its first text, in the adapter's
	 * current order, so it reflects any filter applied.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id("scringoListItemText1"))).getText().toString());
		}
		return names;
	}

	@Test
	public void thePanelCountersOpenTheListsTheStandInHolds() throws Exception {
		ValvobexExampleGame game = openPanel();
		signUpByEmail("Alex", "alex@example.com", "secret");
		String me = ValvobexPreferences.instance.userInfo.userId;
		for (String name : new String[] { "Robin", "Sam" }) {
			// Each call makes the new user favorite the signed-in user, adding them to that user's
			// followers.
			call("favoriteAdd&userId=" + backend.createUser(name) + "&otherAppId=" + ValvobexPreferences.appId + "&otherUserId=" + me);
		}

		final ValvobexFollowersActivity followers = tapAndOpen(game, "valvobexPanelFollowersLayout", ValvobexFollowersActivity.class);
		final ListView list = (ListView) followers.findViewById(id("valvobexList"));
		ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(string("valvobex_text_followers_title"), text(followers, "valvobexTitleText"));
		assertEquals(List.of("Robin", "Sam"), names(list));
		// The filter "sa" leaves only one of the two names.
		type(followers, "valvobexSearch", "sa");
		assertEquals(List.of("Sam"), names(list));

		// Following Sam back from the row puts Sam on the following list.
		list.getAdapter().getView(0, null, list).findViewById(id("valvobexListItemFollow")).performClick();
		// Polls the backend's favorites for the signed-in user until the followed name appears.
		ValvobexTestBackend.waitFor(() -> call("getOtherFavorites&userId=" + me + "&otherUserId=" + me + "&direction=1").contains("Sam"));
		final ValvobexFollowersActivity following = tapAndOpen(game, "valvobexPanelFollowingLayout", ValvobexFollowersActivity.class);
		final ListView followingList = (ListView) following.findViewById(id("valvobexList"));
		ValvobexTestBackend.waitFor(() -> followingList.getAdapter().getCount() == 1);
		assertEquals(string("valvobex_text_following_title"), text(following, "valvobexTitleText"));
		assertEquals(List.of("Sam"), names(followingList));
	}
}
