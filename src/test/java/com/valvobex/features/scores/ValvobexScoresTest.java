/*
 * Fills the backend with twelve players' level1 scores plus one from the host game, then opens the
 * leaderboard from the panel. It checks that every tab shows the same 13 ranked rows. The host's
 * 150 falls between P2 and P1, and only the host's row shows the sign-up text.
 */
package com.valvobex.features.scores;

import static com.valvobex.ValvobexTestBackend.call;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ValvobexBackend;

/**
 * The leaderboard, opened from the panel, against the scores the backend stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexScoresTest {
	/**
	 * Created anew for every test, as JUnit 4 builds one instance per test method.
	 */
	private final ValvobexBackend backend = ValvobexTestBackend.start();

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void theLeaderboardRanksTheScoresInEachTabWithTheUsersOwnArea() throws Exception {
		ValvobexExampleGame game = ValvobexTestBackend.startGame();
		String me = ValvobexPreferences.instance.userInfo.userId;
		for (int i = 1; i <= 12; i++)
			call(backend, "setScore&appId=" + ValvobexPreferences.appId + "&userId=" + backend.createUser("P" + i) + "&level=level1&score=" + (i * 100));
		// The host's score, 150, ranks twelfth: below the top ten, in the user's own area.
		ValvobexHelper.setScore(150, "level1");
		// Only after this wait is the host's score known to be at the backend, which the screen
		// needs.
		ValvobexTestBackend.waitFor(() -> call(backend, "getScores&appId=" + ValvobexPreferences.appId + "&userId=" + me + "&intervalType=3")
				.getJSONArray("userArea").length() == 3);
		// The update loop brings the user's summed score to the SDK.
		ValvobexTestBackend.waitFor(() -> ValvobexPreferences.instance.user.score == 150);

		ValvobexScoresActivity scores = ValvobexTestBackend.openFromPanel(game, 5, ValvobexScoresActivity.class);
		assertEquals("Leaderboard", ((TextView) scores.findViewById(ValvobexResources.getResourceId("id/valvobexTitleText"))).getText().toString());
		ListView list = (ListView) scores.findViewById(ValvobexResources.getResourceId("id/valvobexList"));

		// null stands for the tab shown on opening; the other two tabs are tapped in turn, and
		// each must show the same ranking.
		for (String tab : new String[] {null, "id/scringoButton2", "id/scringoButton3"}) {
			if (tab != null)
				scores.findViewById(ValvobexResources.getResourceId(tab)).performClick();
			// 13 rows: P12 down to P1, plus the host.
			ValvobexTestBackend.waitFor(() -> list.getAdapter().getCount() == 13);
			assertRow(list, 0, "1", "P12", "1,200", View.GONE);
			assertRow(list, 9, "10", "P3", "300", View.GONE);
			// The valvobexSearch view is visible only on P2's row, just above the host's.
			assertRow(list, 10, "11", "P2", "200", View.VISIBLE);
			// The host is anonymous, so its row reads Guest.
			assertRow(list, 11, "12", "Guest", "150", View.GONE);
			assertRow(list, 12, "13", "P1", "100", View.GONE);
			// Only the user's own row, while anonymous, carries the sign-up text.
			assertEquals(View.VISIBLE, view(list, 11, "id/scringoListItemText4").getVisibility());
			assertEquals(View.GONE, view(list, 10, "id/scringoListItemText4").getVisibility());
		}
	}

	/**
	 * separator is the expected visibility of the row's valvobexSearch view.
	 */
	private static void assertRow(ListView list, int row, String position, String name, String score, int separator) {
		assertEquals(position, ((TextView) view(list, row, "id/scringoListItemText3")).getText().toString());
		assertEquals(name, ((TextView) view(list, row, "id/scringoListItemText1")).getText().toString());
		assertEquals(score, ((TextView) view(list, row, "id/scringoListItemText2")).getText().toString());
		assertEquals(separator, view(list, row, "id/valvobexSearch").getVisibility());
	}

	private static View view(ListView list, int row, String id) {
		// Builds a new row from the adapter's current data rather than reading the list's drawn
		// children.
		return list.getAdapter().getView(row, null, list).findViewById(ValvobexResources.getResourceId(id));
	}
}
