/*
 * Drives the quiz feature end to end under Robolectric. Each test starts the example game, opens
 * the panel's Quiz row and walks through the intro, quiz list and play screens by tapping views
 * found by resource name. It then checks both the screens and the state the test backend holds,
 * read through call(). Navigation helpers build on each other: openQuiz uses openQuizzes, which
 * uses openIntro, and all of them read the game and user id that startGame sets, so startGame must
 * run first. Coin, score and screen changes arrive asynchronously, so checks poll with
 * ValvobexTestBackend.waitFor instead of asserting at once.
 */
package com.valvobex.features.quiz;

import static com.valvobex.ValvobexTestBackend.call;
import static com.valvobex.ValvobexTestBackend.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.ValvobexTestBackend;
import com.valvobex.api.ValvobexQuiz;
import com.valvobex.example.ValvobexExampleGame;
import com.valvobex.features.quiz.timer.ValvobexQuizProgress;
import com.valvobex.features.quiz.timer.ValvobexQuizTimer;
import com.valvobex.features.scores.ValvobexScoresActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.ValvobexBackend;

/**
 * Quiz list, play, hints, coin store, report and suggest, each started from the panel's Quiz row
 * as a user would, against the backend stand-in (billing answers unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexQuizTest {
	/**
	 * Created anew for every test, because JUnit 4 builds one instance per test method, so each
	 * test sees fresh users, coins and scores.
	 */
	private final ValvobexBackend backend = ValvobexTestBackend.start();
	private ValvobexExampleGame game;
	/**
	 * Id of the signed-in user, set by startGame and used to read or change that user's record at
	 * the backend.
	 */
	private String me;

	@After
	public void stop() {
		// JUnit runs @After methods even when the test fails, so the backend is always stopped.
		backend.stop();
	}

	@Test
	public void theListShowsLockedQuizzesWithTheirPriceAndUnlockingSpendsCoins() throws Exception {
		// startGame returns the signed-in id, so the coins go to the user the SDK runs as; the
		// wait lets the SDK's copy catch up before the list reads it.
		backend.setCoins(startGame(), 50);
		ValvobexTestBackend.waitFor(() -> ValvobexPreferences.instance.user.coins == 50);
		ValvobexQuizzesActivity list = openQuizzes();
		ListView rows = (ListView) find(list, "id/valvobexList");
		// The list fills asynchronously with three quizzes: row 0 is playable, rows 1 and 2 are
		// locked.
		ValvobexTestBackend.waitFor(() -> rows.getAdapter().getCount() == 3);
		assertEquals("Planets", rowText(rows, 0, "id/scringoText1"));
		assertEquals("Play", rowText(rows, 0, "id/valvobexQuizButton"));
		assertEquals("Oceans", rowText(rows, 1, "id/scringoText1"));
		assertEquals("Unlock", rowText(rows, 1, "id/valvobexQuizButton"));
		assertEquals("Unlock", rowText(rows, 2, "id/valvobexQuizButton"));

		// 50 coins buy neither Oceans (80) nor all quizzes (250): only the coin store is open.
		rows.performItemClick(null, 1, 0);
		// Re-read after every row tap, because each locked-row tap shows a new dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("80 coins", priceOf(dialog, "id/valvobexQuizUnlock"));
		assertEquals("250 coins", priceOf(dialog, "id/valvobexQuizUnlockAll"));
		assertFalse(dialogView(dialog, "id/valvobexQuizUnlock").isEnabled());
		assertFalse(dialogView(dialog, "id/valvobexQuizUnlockAll").isEnabled());
		dialogView(dialog, "id/valvobexQuizStore").performClick();
		// The store is only checked as the next started intent and is never launched here.
		assertEquals(ValvobexQuizStoreActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// 100 coins cover Oceans at 80 but not all quizzes at 250, so only the single unlock
		// becomes enabled.
		backend.setCoins(me, 100);
		ValvobexTestBackend.waitFor(() -> ValvobexPreferences.instance.user.coins == 100);
		rows.performItemClick(null, 1, 0);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialogView(dialog, "id/valvobexQuizUnlock").isEnabled());
		assertFalse(dialogView(dialog, "id/valvobexQuizUnlockAll").isEnabled());
		// Spending 80 of 100 leaves 20: the backend is checked first, then the SDK's cached coins
		// once the update reaches them.
		dialogView(dialog, "id/valvobexQuizUnlock").performClick();
		ValvobexTestBackend.waitFor(() -> "Play".equals(rowText(rows, 1, "id/valvobexQuizButton")));
		assertEquals("Unlock", rowText(rows, 2, "id/valvobexQuizButton"));
		assertEquals(20, userData().getInt("coins"));
		ValvobexTestBackend.waitFor(() -> ValvobexPreferences.instance.user.coins == 20);

		// An unlocked row starts play instead of showing the dialog, and row 1 carries quiz id 2.
		rows.performItemClick(null, 1, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(ValvobexQuizActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(2, play.getIntExtra("quizId", 0));

		// With 300 coins the unlock-all at 250 is taken even though the third quiz alone costs
		// 120, leaving 300 - 250 = 50.
		backend.setCoins(me, 300);
		ValvobexTestBackend.waitFor(() -> ValvobexPreferences.instance.user.coins == 300);
		rows.performItemClick(null, 2, 0);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("120 coins", priceOf(dialog, "id/valvobexQuizUnlock"));
		dialogView(dialog, "id/valvobexQuizUnlockAll").performClick();
		ValvobexTestBackend.waitFor(() -> "Play".equals(rowText(rows, 2, "id/valvobexQuizButton")));
		assertEquals(50, userData().getInt("coins"));
	}

	@Test
	public void playTimesEachQuestionScoresRightAnswersWithTheBonusAndSubmitsTheScore() throws Exception {
		startGame();
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Every sound reports a length of 300, so each player can reach its end within the test;
		// the create listener collects the shadows in creation order.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		ValvobexQuizActivity quiz = openQuiz(0);
		assertEquals("Which planet is closest to the Sun?", questionText(quiz));
		ValvobexQuizProgress progress = (ValvobexQuizProgress) find(quiz, "id/valvobexQuizProgress");
		// Waiting past 0.2 s makes the time bonus depend on a measurable elapsed time.
		ValvobexTestBackend.waitFor(() -> progress.getElapsedTime() > 0.2f);

		// The bonus uses the elapsed time at the moment of the tap, which lies between these two
		// readings. For example, with before 0.3 and after 0.31, both bounds give (int) (5 * 9.7 /
		// 10) = 4 and (int) (5 * 9.69 / 10) = 4.
		float before = progress.getElapsedTime();
		answer(quiz, "Mercury");
		float after = progress.getElapsedTime();
		// A second tap in the pause after the answer neither scores again nor skips a question.
		answer(quiz, "Mercury");
		// The bonus label is one prefix character followed by the number, so substring(1) keeps
		// only the number.
		int bonus = Integer.parseInt(((TextView) find(quiz, "id/scringoText2")).getText().toString().substring(1));
		assertTrue(bonus <= (int) (5 * (10 - before) / 10) && bonus >= (int) (5 * (10 - after) / 10));
		// A right answer scores a base of 10 plus the time bonus.
		assertEquals(String.valueOf(10 + bonus), ((TextView) find(quiz, "id/scringoTitleSubtitle2")).getText().toString());
		assertEquals(View.VISIBLE, find(quiz, "id/scringoLayout3").getVisibility());
		// The next question appears on its own after the pause, so the test waits rather than
		// taps.
		ValvobexTestBackend.waitFor(() -> questionText(quiz).equals("Which planet has the most visible rings?"));

		// This answer plays the wrong sound and ends the game, so the final score is the first
		// question's alone.
		answer(quiz, "Jupiter");
		ValvobexTestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog end = ShadowDialog.getLatestDialog();
		assertEquals("Game Over", dialogText(end, "id/valvobexQuizEndMessage"));
		assertEquals("You scored " + (10 + bonus) + " points", dialogText(end, "id/valvobexQuizEndScoredPointsMessage"));
		// Each answer played its sound to the end, which released the player.
		assertEquals(2, sounds.size());
		assertEquals(sound("raw/valvobex_correct_sound"), sounds.get(0).getDataSource());
		assertEquals(sound("raw/valvobex_wrong_sound"), sounds.get(1).getDataSource());
		// The second sound may still be playing when the dialog shows, so it is waited on; the
		// first had the whole pause to finish.
		ValvobexTestBackend.waitFor(() -> sounds.get(1).getState() == ShadowMediaPlayer.State.END);
		assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());
		// The score reaches the backend asynchronously, under level quiz_1 for the first row's
		// quiz.
		ValvobexTestBackend.waitFor(() -> scores("quiz_1").length() == 1);
		assertEquals(10 + bonus, scores("quiz_1").getJSONObject(0).getInt("score"));

		// High scores opens the quiz's own board.
		dialogView(end, "id/valvobexQuizEndHighScoresButton").performClick();
		Intent high = shadowOf(quiz).getNextStartedActivity();
		assertEquals(ValvobexScoresActivity.class.getName(), high.getComponent().getClassName());
		// The board opened is the same level the score was submitted under.
		assertEquals("quiz_1", high.getStringExtra("level"));
	}

	@Test
	public void theTimerBlinksInItsLastSecondsAndATimeoutEndsTheGame() throws Exception {
		startGame();
		ValvobexQuizActivity quiz = openQuiz(0);
		View icon = find(quiz, "id/valvobexTitleIcon");
		// The question's 20 s run on the wall clock; the blink starts 5 s before their end.
		ValvobexTestBackend.waitFor(() -> icon.getAnimation() != null, 19000, 50);
		// No end dialog may show before the blink has begun.
		assertNull(ShadowDialog.getLatestDialog());
		// The rest of the 20 s runs out within this wait, so the game ends with no answer given.
		ValvobexTestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8000, 50);
		Dialog end = ShadowDialog.getLatestDialog();
		assertEquals("Game Over", dialogText(end, "id/valvobexQuizEndMessage"));
		assertEquals("You scored 0 points", dialogText(end, "id/valvobexQuizEndScoredPointsMessage"));
		// 100 coins pay the 50 to continue, at the same question.
		assertEquals("Continue for 50 coins", dialogText(end, "id/valvobexQuizEndCoinsToContinueButton"));
		dialogView(end, "id/valvobexQuizEndCoinsToContinueButton").performClick();
		// Continuing closes the dialog and keeps the same question instead of moving on.
		assertFalse(end.isShowing());
		assertEquals("Which planet is closest to the Sun?", questionText(quiz));
		// 100 - 50 = 50 at the backend.
		ValvobexTestBackend.waitFor(() -> userData().getInt("coins") == 50);
	}

	@Test
	public void thePausedTimerHoldsItsTimeAndRunsOneLoopOnceRestarted() throws Exception {
		startGame();
		ValvobexQuizActivity quiz = openQuiz(0);
		// The timer view is driven directly, alongside the quiz's own use of it.
		ValvobexQuizTimer timer = (ValvobexQuizTimer) find(quiz, "id/valvobexQuizTimer");
		// A one-element array lets the lambda count completions, since captured locals must be
		// effectively final.
		int[] done = {0};
		timer.setCompletionHandler(() -> done[0]++);
		// Restarted at 2 s while the question's loop runs.
		timer.setTime(2);
		timer.start();
		ValvobexTestBackend.waitFor(() -> timer.getElapsedTime() > 0.5f);
		// Opening hints shows the overlay. The pause is then called by hand and must freeze the
		// elapsed time exactly, hence the zero tolerance.
		openHints(quiz);
		float paused = timer.getElapsedTime();
		timer.pause();
		assertEquals(paused, timer.getElapsedTime(), 0f);
		// Closing the overlay lets the timer run on to its end.
		find(quiz, "id/valvobexClose").performClick();
		ValvobexTestBackend.waitFor(() -> done[0] > 0);
		// A further 200 ms of main-looper time gives a second completion the chance to fire; the
		// count must stay at 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, done[0]);
	}

	@Test
	public void hintsSpendTheirCoinsAtTheStandInAndShortCoinsDisableThem() throws Exception {
		startGame();
		// A new user starts with 100 coins, and each hint price below is taken from that.
		assertEquals(100, ValvobexPreferences.instance.user.coins);
		ValvobexQuizActivity quiz = openQuiz(0);
		openHints(quiz);
		assertEquals("100", ((TextView) find(quiz, "id/valvobexUserCoins")).getText().toString());
		// Billing is unpaid: the overlay offers no coin packs.
		assertEquals(View.GONE, find(quiz, "id/scringoQuizPurchase100CoinsButton").getVisibility());
		assertEquals(View.GONE, find(quiz, "id/scringoQuizPurchase500CoinsButton").getVisibility());

		// Leave-two costs 10 (100 to 90), closes the overlay and leaves two of the answer buttons
		// enabled.
		find(quiz, "id/valvobexQuizHintLeaveTwo").performClick();
		assertEquals(View.GONE, find(quiz, "id/valvobexOverlayLayout").getVisibility());
		ViewGroup answers = (ViewGroup) find(quiz, "id/scringoLayout2");
		int enabled = 0;
		for (int i = 0; i < answers.getChildCount(); i++)
			enabled += answers.getChildAt(i).isEnabled() ? 1 : 0;
		assertEquals(2, enabled);
		ValvobexTestBackend.waitFor(() -> userData().getInt("coins") == 90);

		openHints(quiz);
		// Popular answer costs 15 (90 to 75) and shows a percentage on the answer buttons; the
		// first one reads 0%.
		find(quiz, "id/valvobexQuizHintPopularAnswer").performClick();
		View percent = answers.getChildAt(0).findViewById(ValvobexResources.getResourceId("id/valvobexQuizButtonPercent"));
		assertEquals(View.VISIBLE, percent.getVisibility());
		assertEquals("0%", ((TextView) percent).getText().toString());
		ValvobexTestBackend.waitFor(() -> userData().getInt("coins") == 75);

		openHints(quiz);
		// Replace question costs 10 (75 to 65) and shows another question of the same quiz.
		find(quiz, "id/valvobexQuizHintReplaceQuestion").performClick();
		assertEquals("Which planet is called the red planet?", questionText(quiz));
		ValvobexTestBackend.waitFor(() -> userData().getInt("coins") == 65);
		openHints(quiz);
		assertEquals("65", ((TextView) find(quiz, "id/valvobexUserCoins")).getText().toString());
		find(quiz, "id/valvobexClose").performClick();

		// 5 coins are below every hint price: each hint button shows its own inner overlay, and
		// its tap must change nothing, so the hints overlay stays open and the coins stay at 5.
		backend.setCoins(me, 5);
		ValvobexTestBackend.waitFor(() -> ValvobexPreferences.instance.user.coins == 5);
		openHints(quiz);
		assertEquals("5", ((TextView) find(quiz, "id/valvobexUserCoins")).getText().toString());
		for (String hint : new String[] {"id/valvobexQuizHintLeaveTwo", "id/valvobexQuizHintReplaceQuestion", "id/valvobexQuizHintPopularAnswer"}) {
			View button = find(quiz, hint);
			// This looks up the overlay id inside the button itself, not the screen-level overlay
			// that find() returns.
			assertEquals(View.VISIBLE, button.findViewById(ValvobexResources.getResourceId("id/valvobexOverlayLayout")).getVisibility());
			button.performClick();
		}
		assertEquals(View.VISIBLE, find(quiz, "id/valvobexOverlayLayout").getVisibility());
		assertEquals(5, ValvobexPreferences.instance.user.coins);
	}

	@Test
	public void theCoinStoreShowsNoPackWhileBillingAnswersUnpaid() throws Exception {
		startGame();
		ValvobexQuizIntroActivity intro = openIntro();
		// The intro shows the user's 100 coins; its scringoText4 view opens the store.
		assertEquals("100", ((TextView) find(intro, "id/scringoText2")).getText().toString());
		find(intro, "id/scringoText4").performClick();
		Intent intent = shadowOf(intro).getNextStartedActivity();
		assertEquals(ValvobexQuizStoreActivity.class.getName(), intent.getComponent().getClassName());
		// The store is launched from the exact intent the intro built, so its extras match a real
		// start.
		ValvobexQuizStoreActivity store = ValvobexTestBackend.launch(ValvobexQuizStoreActivity.class, intent).get();
		// The store controller is not ready, all four item rows stay hidden, and yet the screen
		// does not close itself.
		assertFalse(ValvobexQuizStoreController.instance.isStoreReady());
		assertEquals("Coin Store", ((TextView) find(store, "id/valvobexTitleText")).getText().toString());
		for (int i = 1; i <= 4; i++)
			assertEquals(View.GONE, find(store, "id/scringoQuizStoreItem" + i).getVisibility());
		assertFalse(store.isFinishing());
	}

	@Test
	public void aReportAndASuggestedQuestionReachTheStandInAndAnEmptyOneIsRefused() throws Exception {
		startGame();
		ValvobexQuizActivity quiz = openQuiz(0);
		// This answer ends the game at the first question.
		answer(quiz, "Venus");
		ValvobexTestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog end = ShadowDialog.getLatestDialog();
		// Exit reports the answers given; the stand-in counts them as the answers' hits.
		dialogView(end, "id/valvobexQuizEndExitButton").performClick();
		// hitsOf returns -1 when question 101 or answer 2 is absent from quiz 1, so the wait can
		// only end on the real count.
		ValvobexTestBackend.waitFor(() -> hitsOf(101, 2) == 100);

		// The end dialog is still usable after Exit, so Suggest is tapped on the same dialog.
		dialogView(end, "id/valvobexQuizEndSuggestQuestionButton").performClick();
		Intent intent = shadowOf(quiz).getNextStartedActivity();
		assertEquals(ValvobexSuggestQuestionActivity.class.getName(), intent.getComponent().getClassName());
		ValvobexSuggestQuestionActivity suggest = ValvobexTestBackend.launch(ValvobexSuggestQuestionActivity.class, intent).get();
		// Done with empty fields: the stand-in refuses it, and the screen shows no thank-you.
		find(suggest, "id/valvobexDone").performClick();
		// Fields scringoText1 to scringoText5 take the question, the right answer and three wrong
		// ones in that order, so the stored wrong3 is the last field.
		String[] fields = {"Which planet is largest?", "Jupiter", "Mars", "Venus", "Earth"};
		for (int i = 0; i < fields.length; i++)
			((TextView) find(suggest, "id/scringoText" + (i + 1))).setText(fields[i]);
		find(suggest, "id/valvobexDone").performClick();
		// The refused empty send showed no dialog, so the first dialog other than the end one is
		// the thank-you.
		ValvobexTestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != end);
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertEquals("Thank you for sending this question.", dialogText(thanks, "id/valvobexYesNoString"));
		// After a second of idling, the thank-you is still the latest dialog and the screen is
		// still open; only the No button finishes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(thanks, ShadowDialog.getLatestDialog());
		assertEquals(1, backend.getSuggestedQuestions().size());
		assertFalse(suggest.isFinishing());
		dialogView(thanks, "id/valvobexYesNoNo").performClick();
		assertTrue(suggest.isFinishing());
		JSONObject stored = backend.getSuggestedQuestions().get(0);
		// The backend stores the quiz id as a string.
		assertEquals("1", stored.getString("quizId"));
		assertEquals("Which planet is largest?", stored.getString("question"));
		assertEquals("Earth", stored.getString("wrong3"));
	}

	// ---------------------------------------------------------------------------------------------

	private String startGame() throws Exception {
		// Sets game and me, which every other helper and check reads; each test must call it
		// first.
		game = ValvobexTestBackend.startGame();
		me = ValvobexPreferences.instance.userInfo.userId;
		return me;
	}

	/** Opens the panel and taps its Quiz row. */
	private ValvobexQuizIntroActivity openIntro() throws Exception {
		return ValvobexTestBackend.openFromPanel(game, 4, ValvobexQuizIntroActivity.class);
	}

	private ValvobexQuizzesActivity openQuizzes() throws Exception {
		ValvobexQuizIntroActivity intro = openIntro();
		// The intro's More view leads to the quiz list, and the intent is checked before the list
		// is launched.
		find(intro, "id/valvobexMore").performClick();
		Intent intent = shadowOf(intro).getNextStartedActivity();
		assertEquals(ValvobexQuizzesActivity.class.getName(), intent.getComponent().getClassName());
		return ValvobexTestBackend.launch(ValvobexQuizzesActivity.class, intent).get();
	}

	/** Taps that row of the quiz list and waits for the first question. */
	private ValvobexQuizActivity openQuiz(int row) throws Exception {
		ValvobexQuizzesActivity list = openQuizzes();
		ListView rows = (ListView) find(list, "id/valvobexList");
		// Rows load asynchronously, so the list must already hold the row before it is clicked.
		ValvobexTestBackend.waitFor(() -> rows.getAdapter().getCount() > row);
		rows.performItemClick(null, row, 0);
		ValvobexQuizActivity quiz = ValvobexTestBackend.launch(ValvobexQuizActivity.class, shadowOf(list).getNextStartedActivity()).get();
		// The quiz counts as ready once the question text is visible and answer buttons exist;
		// answer() and questionText() rely on both.
		ValvobexTestBackend.waitFor(() -> find(quiz, "id/scringoText1").getVisibility() == View.VISIBLE
				&& ((ViewGroup) find(quiz, "id/scringoLayout2")).getChildCount() > 0);
		return quiz;
	}

	private static void openHints(ValvobexQuizActivity quiz) {
		find(quiz, "id/valvobexTitleRightButton").performClick();
		// Asserts that the overlay opened, so later hint taps are not made against a closed
		// overlay.
		assertEquals(View.VISIBLE, find(quiz, "id/valvobexOverlayLayout").getVisibility());
	}

	private static void answer(ValvobexQuizActivity quiz, String text) {
		ViewGroup answers = (ViewGroup) find(quiz, "id/scringoLayout2");
		for (int i = 0; i < answers.getChildCount(); i++) {
			View button = answers.getChildAt(i);
			// Each answer button carries its answer model as its tag, so answers are matched by
			// text rather than by position.
			if (text.equals(((ValvobexQuiz.ValvobexQuestion.ValvobexAnswer) button.getTag()).answer)) {
				button.performClick();
				return;
			}
		}
		// A missing answer fails the test at once instead of silently tapping nothing.
		throw new AssertionError("no answer " + text);
	}

	private static String questionText(Activity quiz) {
		return ((TextView) find(quiz, "id/scringoText1")).getText().toString();
	}

	private static View dialogView(Dialog dialog, String id) {
		return dialog.findViewById(ValvobexResources.getResourceId(id));
	}

	private static String dialogText(Dialog dialog, String id) {
		return ((TextView) dialogView(dialog, id)).getText().toString();
	}

	private static String priceOf(Dialog dialog, String id) {
		// The price is a text view nested inside each unlock button.
		return ((TextView) dialogView(dialog, id).findViewById(ValvobexResources.getResourceId("id/scringoPurchaseHintsText2"))).getText().toString();
	}

	private static String rowText(ListView list, int row, String id) {
		// Passing no view to reuse asks the adapter for a new row built from its current data,
		// whether or not the list has redrawn.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(ValvobexResources.getResourceId(id))).getText().toString();
	}

	/** What MediaPlayer.create(context, id) plays under Robolectric: the raw resource's URI. */
	private static DataSource sound(String name) {
		// The URI joins the package name with the numeric resource id, which is what the player's
		// DataSource is compared against.
		return DataSource.toDataSource("android.resource://com.valvobex/" + ValvobexResources.getResourceId(name));
	}

	private JSONObject userData() throws Exception {
		// Reads the user's record straight from the backend, not the SDK's cached copy in
		// preferences.
		return call(backend, "getUserData&appId=" + ValvobexPreferences.appId + "&userId=" + me).getJSONObject("user");
	}

	private org.json.JSONArray scores(String level) throws Exception {
		return call(backend, "getScores&appId=" + ValvobexPreferences.appId + "&userId=" + me + "&level=" + level + "&intervalType=3").getJSONArray("topScores");
	}

	private int hitsOf(int questionId, int answerId) throws Exception {
		// Always reads quiz 1; returns -1 when the question or the answer id is not found.
		org.json.JSONArray questions = call(backend, "getQuiz&appId=" + ValvobexPreferences.appId + "&userId=" + me + "&quizId=1").getJSONObject("quiz").getJSONArray("questions");
		for (int i = 0; i < questions.length(); i++) {
			if (questions.getJSONObject(i).getInt("id") != questionId)
				continue;
			org.json.JSONArray answers = questions.getJSONObject(i).getJSONArray("answers");
			for (int j = 0; j < answers.length(); j++)
				if (answers.getJSONObject(j).getInt("id") == answerId)
					return answers.getJSONObject(j).getInt("hits");
		}
		return -1;
	}
}
