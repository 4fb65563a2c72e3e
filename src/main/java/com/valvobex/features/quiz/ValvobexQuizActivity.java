/*
 * Runs a timed multiple-choice quiz screen. It loads a quiz by id through the protocol wrapper,
 * shows one question at a time as answer buttons, scores the first tap with a time bonus and moves
 * on after a one second pause. A wrong answer, a timeout or the last question opens an end dialog
 * that sends the score and offers continuing for coins, a new game, high scores, suggesting a
 * question or exiting. A hint overlay pauses the timer and offers three per-question hints paid in
 * coins, which are deducted from the stored user and also reported to the server.
 */
package com.valvobex.features.quiz;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexQuiz;
import com.valvobex.api.ValvobexUser;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.features.quiz.timer.ValvobexQuizProgress;
import com.valvobex.features.quiz.timer.ValvobexQuizTimerBlinkHandler;
import com.valvobex.features.quiz.timer.ValvobexQuizTimerCompletionHandler;
import com.valvobex.features.scores.ValvobexScoresActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexUtils;
import com.valvobex.utils.iabhelper.ValvobexSkuDetails;

import java.util.Iterator;
import java.util.Random;

public class ValvobexQuizActivity extends ValvobexFeatureActivity {
	/**
	 * Coin prices for the three hints and for continuing after a lost question. Each price is
	 * shown on its button, checked against the user's coins, deducted locally and also passed to
	 * useCoins.
	 */
	private static int coinsForHintLeaveTwo 			= 10;
	private static int coinsForHintReplaceQuestion 	= 10;
	private static int coinsForHintPopularAnswer 		= 15;
	private static int coinsToConitueGame 				= 50;
	
	/**
	 * Null until the server answers the request made in startQuiz, so code reached before then
	 * (such as opening the hint overlay) checks it first.
	 */
	protected ValvobexQuiz quiz;	
	private int quizId;
	/**
	 * Index into quiz.questions of the question on screen. It is advanced inside the delayed
	 * runnable in setCorrectMode, and the end dialog compares it with the question count to decide
	 * whether continuing is offered.
	 */
	private int iQuestion = 0;
	
	private Handler handler = new Handler();
	
	private TextView questionText;
	private LinearLayout layout;
	private TextView scoreTextView;
	private int score = 0;
	private ValvobexQuiz.ValvobexQuestion curQuestion;
	/**
	 * Read by onBackPressed so that Back closes the hint overlay instead of asking to quit.
	 */
	private boolean hintViewOpen;

	private boolean leave2Used = false;
	private boolean showHitsUsed = false;
	/**
	 * Set by the first tap on an answer and cleared by setQuestion, so further taps during the one
	 * second pause are ignored.
	 */
	private boolean questionAnswered = false;
	
	private ValvobexQuizProgress quizProgress;

	private View timeBonusView;
	private View timeBonusInternalView;
	
	/**
	 * True between onPause and onResume; displayQuizEndDialog does nothing while it is set, so a
	 * timer that runs out in the background shows no dialog.
	 */
	private boolean quizDestroyed = false;
	/**
	 * Guards against a second end dialog and makes setQuestion return early; every option that
	 * closes the dialog clears it before going on.
	 */
	private boolean endDialogOpen;
	/**
	 * -1 until the first score send of a game returns an id through gotId; later sends in the same
	 * game pass that id back, and startQuiz resets it.
	 */
	private int scoreRequestId = -1;

	private ValvobexTitleBar titleBar;

	/**
	 * Answers chosen in the current game, as "questionId,answerId" pairs joined by "|", for
	 * example "7,21|9,30". It is emptied by startQuiz and sent by reportQuiz.
	 */
	private String reportString;

	/**
	 * Filled asynchronously by getFreeApp after the quiz loads; the free game option in the end
	 * dialog stays hidden while it is null.
	 */
	private String freeAppUrl = null;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_quiz"));
		
		titleBar = initTitleBar();
		titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_play_quiz")));
		
		// Requires the starting intent to carry extras with an int "quizId".
		quizId = getIntent().getExtras().getInt("quizId");
		questionText = (TextView) findViewById(ValvobexResources.getResourceId("id/scringoText1"));
		layout = (LinearLayout) findViewById(ValvobexResources.getResourceId("id/scringoLayout2"));
		timeBonusView = findViewById(ValvobexResources.getResourceId("id/scringoLayout3"));
		timeBonusInternalView = findViewById(ValvobexResources.getResourceId("id/scringoLayout4"));

		// 
		// Set title icon and button
		//
		ImageView icon = (ImageView) titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
		icon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_hints_black"));
		
		View button = findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton"));
		button.setVisibility(View.VISIBLE);
		// For builds whose store setting matches this constant the hint button is hidden, but its
		// click listener is still attached below.
		if (ValvobexPreferences.instance.builtForStore == Valvobex.ValvobexBuiltForStore.AMAZON) {
			button.setVisibility(View.INVISIBLE);
		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setHintView(true);
			}
		});

		View closeButton = findViewById(ValvobexResources.getResourceId("id/valvobexClose"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setHintView(false);
			}
		});

		
		button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_button_yellow_nav"));
		button.setPadding(0, 0, 0, 0);
		
		titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleSubtitleLayout")).setVisibility(View.VISIBLE);
		TextView titleSubTitle = (TextView) titleBar.findViewById(ValvobexResources.getResourceId("id/scringoTitleSubtitle1"));
		titleSubTitle.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_score_colon")));
		scoreTextView = (TextView) titleBar.findViewById(ValvobexResources.getResourceId("id/scringoTitleSubtitle2"));

		ValvobexPurchaseHintsButton purchace100CoinsButton = (ValvobexPurchaseHintsButton) findViewById(ValvobexResources.getResourceId("id/scringoQuizPurchase100CoinsButton"));
		// A purchase button is shown only when the store controller knows the product and reports
		// itself ready; otherwise it is removed from the layout.
		ValvobexSkuDetails coins100Details = ValvobexQuizStoreController.instance.getProductByKey("valvobex.coins.100");
		if (coins100Details == null || !ValvobexQuizStoreController.instance.isStoreReady()) {
			purchace100CoinsButton.setVisibility(View.GONE);
		} else {
			purchace100CoinsButton.setVisibility(View.VISIBLE);
			purchace100CoinsButton.setText(ValvobexQuizStoreController.getProductTitle(coins100Details));
			purchace100CoinsButton.setPrice(coins100Details.getPrice());
			purchace100CoinsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ValvobexEventLogger.instance.addEvent("quiz-hints", "store-product-clicked", "valvobex.coins.100");
					// The purchase is tied to the current question id, so a tap before the first
					// question loads has no question to report. Once the purchase finishes,
					// setHints refreshes the coin count and hint states; it touches views, so it
					// is posted to the UI thread.
					ValvobexQuizStoreController.instance.buyProduct(ValvobexQuizActivity.this, "valvobex.coins.100", quizId, curQuestion.id, new ValvobexQuizStoreController.ValvobexStoreControllerOnBuyFinishListener() {
						@Override
						public void onBuyFinish() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setHints();
								}
							});
						}
					});
				}
			});
		}

		ValvobexPurchaseHintsButton purchace500CoinsButton = (ValvobexPurchaseHintsButton) findViewById(ValvobexResources.getResourceId("id/scringoQuizPurchase500CoinsButton"));
		ValvobexSkuDetails coins500Details = ValvobexQuizStoreController.instance.getProductByKey("valvobex.coins.500");
		if (coins500Details == null || !ValvobexQuizStoreController.instance.isStoreReady()) {
			purchace500CoinsButton.setVisibility(View.GONE);
		} else {
			purchace500CoinsButton.setVisibility(View.VISIBLE);
			purchace500CoinsButton.setText(ValvobexQuizStoreController.getProductTitle(coins500Details));
			purchace500CoinsButton.setPrice(coins500Details.getPrice());
			purchace500CoinsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ValvobexEventLogger.instance.addEvent("quiz", "store-product-clicked", "valvobex.coins.500");
					ValvobexQuizStoreController.instance.buyProduct(ValvobexQuizActivity.this, "valvobex.coins.500", quizId, curQuestion.id, new ValvobexQuizStoreController.ValvobexStoreControllerOnBuyFinishListener() {
						@Override
						public void onBuyFinish() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setHints();
								}
							});
						}
					});
				}
			});
		}
		
		ValvobexHintButton leaveTwoHint = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintLeaveTwo"));
		leaveTwoHint.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_hint_50"));
		leaveTwoHint.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_leave_2")));
		leaveTwoHint.setCoins(coinsForHintLeaveTwo);
		leaveTwoHint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Button states are refreshed only when the overlay opens, so the cost and
				// availability are checked again at tap time. Closing the overlay first resumes
				// the timer, then the hint is applied and the spent coins are reported.
				if (!isLeaveTwoHintDisabled()) {
					setHintView(false);
					ValvobexQuizActivity.this.leave2();
					useCoins(coinsForHintLeaveTwo);
				}
			}
		});

		ValvobexHintButton replaceQuestionHint = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintReplaceQuestion"));
		replaceQuestionHint.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_hint_switch"));
		replaceQuestionHint.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_replace_question")));
		replaceQuestionHint.setCoins(coinsForHintReplaceQuestion);
		replaceQuestionHint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isReplaceQuestionHintDisabled()) {
					setHintView(false);
					ValvobexQuizActivity.this.replaceQuestion();
					useCoins(coinsForHintReplaceQuestion);
				}
			}
		});
		
		ValvobexHintButton viewPopularAnswerHint = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintPopularAnswer"));
		viewPopularAnswerHint.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_hint_popular"));
		viewPopularAnswerHint.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_popular_answer")));
		viewPopularAnswerHint.setCoins(coinsForHintPopularAnswer);
		viewPopularAnswerHint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isPopularAnswerHintDisabled()) {
					setHintView(false);
					showHits();
					useCoins(coinsForHintPopularAnswer);
				}
			}
		});
		
		quizProgress = (ValvobexQuizProgress) findViewById(ValvobexResources.getResourceId("id/valvobexQuizProgress"));
		quizProgress.setVisibility(View.INVISIBLE);
		
		// When the timer runs out the game ends as a loss. iQuestion has not been advanced in that
		// case, so paying to continue replays the same question.
		quizProgress.setCompletionHandler(new ValvobexQuizTimerCompletionHandler() {
			@Override
			public void onDone() {
				displayQuizEndDialog(false);
			}
		});
		
		// Starts the title icon animation when the timer begins to blink; setQuestion and the end
		// dialog switch it off again.
		quizProgress.setBlinkHandler(new ValvobexQuizTimerBlinkHandler() {
			@Override
			public void onStart() {
				titleBar.setIconAnimation(true);				
			}
		});
		
		// Runs last, after every view and handler it relies on has been looked up and wired.
		startQuiz();
	}

	/**
	 * Sends the spent coins together with the quiz and the current question id to the server, with
	 * no listener for a reply. The local coin balance is changed separately by the caller or by
	 * the hint method.
	 */
	protected void useCoins(int coins) {
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(null);
		wrapper.useCoins(coins, quizId, curQuestion.id);
	}

	/**
	 * Shows the stored coin count and enables each hint button only when its matching check allows
	 * it. It is called when the overlay opens and after a purchase finishes.
	 */
	private void setHints() {
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexUserCoins"))).setText(ValvobexPreferences.instance.user.coins + "");
		
		ValvobexHintButton leaveTwoHint = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintLeaveTwo"));
		if (isLeaveTwoHintDisabled()) {
			leaveTwoHint.setButtonEnabled(false);
		} else {
			leaveTwoHint.setButtonEnabled(true);
		}
		
		ValvobexHintButton replaceQuestionHint = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintReplaceQuestion"));
		if (isReplaceQuestionHintDisabled()) {
			replaceQuestionHint.setButtonEnabled(false);
		} else {
			replaceQuestionHint.setButtonEnabled(true);
		}
		
		ValvobexHintButton viewPopularAnswerHint = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintPopularAnswer"));
		if (isPopularAnswerHintDisabled()) {
			viewPopularAnswerHint.setButtonEnabled(false);
		} else {
			viewPopularAnswerHint.setButtonEnabled(true);
		}
	}

	/**
	 * Leave two needs a loaded question with more than two answers, not already used on this
	 * question, and at least coinsForHintLeaveTwo coins. For example, with 3 answers and 12 coins
	 * it is enabled; with 2 answers it is disabled whatever the coins.
	 */
	private boolean isLeaveTwoHintDisabled() {
		if (ValvobexPreferences.instance.user == null || curQuestion == null || curQuestion.answers == null) { 
			return true;
		}
		
		int userCoins = ValvobexPreferences.instance.user.coins;
		if (leave2Used || curQuestion.answers.size() <= 2 || userCoins < coinsForHintLeaveTwo) {
			return true;
		}
		
		return false;
	}

	/**
	 * Available only while at least one reserve question remains and the user can pay
	 * coinsForHintReplaceQuestion.
	 */
	private boolean isReplaceQuestionHintDisabled() {
		int userCoins = ValvobexPreferences.instance.user.coins;
		if (quiz.reserves == null || quiz.reserves.size() == 0 || userCoins < coinsForHintReplaceQuestion) {
			return true;
		}
		
		return false;
	}

	/**
	 * Available once per question (setQuestion clears showHitsUsed) and only when the user can pay
	 * coinsForHintPopularAnswer.
	 */
	private boolean isPopularAnswerHintDisabled() {
		int userCoins = ValvobexPreferences.instance.user.coins;
		if (showHitsUsed || userCoins < coinsForHintPopularAnswer) {
			return true;
		}
		
		return false;
	}

	/**
	 * Switches every answer button into hint display and charges the hint to the stored user; the
	 * early return keeps a second call from charging twice.
	 */
	protected void showHits() {
		if (showHitsUsed) {
			return;
		}
		showHitsUsed = true;
		
		// Every child of the answer layout is an answer button created by setQuestion, so the cast
		// holds.
		for (int i=0; i < layout.getChildCount(); i++) {
			ValvobexQuizAnswerButton button = (ValvobexQuizAnswerButton) layout.getChildAt(i);
			button.showHint(true);
		}
		
		ValvobexPreferences.instance.user.coins -= coinsForHintPopularAnswer;
		ValvobexPreferences.instance.write();
	}

	/**
	 * Swaps the current question for a reserve of similar level and redraws it without scrolling;
	 * the stored coins are then reduced and written. Does nothing once iQuestion is past the end
	 * of the list.
	 */
	protected void replaceQuestion() {
		if (iQuestion >= quiz.questions.size()) {
			return;
		}
		
		ValvobexQuiz.ValvobexQuestion question = findReserve(curQuestion);
		
		if (question != null) {
			quiz.questions.set(iQuestion, question);
			setQuestion(false);
		}
		
		ValvobexPreferences.instance.user.coins -= coinsForHintReplaceQuestion;
		ValvobexPreferences.instance.write();
	}

	/**
	 * Picks the first reserve whose level is at least the given level, lowering the bar by one
	 * each pass until 0. For example, at level 3 with reserve levels [1, 2]: the pass at 3 finds
	 * nothing, and the pass at 2 picks index 1. The reserve is removed so it cannot be used again,
	 * and it takes over the replaced question's score and time bonus so the reward stays the same.
	 */
	private ValvobexQuiz.ValvobexQuestion findReserve(ValvobexQuiz.ValvobexQuestion question) {
		if (quiz.reserves == null) {
			return null;
		}
		
		// This local index shadows the field of the same name and only marks the reserve that was
		// found.
		int iQuestion = -1;
		int level = question.level;
		while (iQuestion == -1 && level >= 0) {
			for (int i = 0; i < quiz.reserves.size(); i++) {
				ValvobexQuiz.ValvobexQuestion curQuestion = quiz.reserves.get(i);
				if (curQuestion.level >= level) {
					iQuestion = i;
					break;
				}
			}
			level--;
		}
		
		if (iQuestion == -1) {
			return null;
		}
		
		ValvobexQuiz.ValvobexQuestion newQuestion = quiz.reserves.remove(iQuestion);
		
		newQuestion.score = question.score;
		newQuestion.timeBonus = question.timeBonus;
		
		return newQuestion;
	}

	/**
	 * Disables all false answers but one chosen at random, leaving the correct one and one wrong
	 * one. Treats exactly one answer as correct. For example, with 4 answers nFalseAnswers is 3
	 * and rand is in 0..2; if rand is 1, the first and third false buttons are disabled and the
	 * second stays. The answer count is already kept above 2 by isLeaveTwoHintDisabled.
	 */
	protected void leave2() {
		if (leave2Used) {
			return;
		}
		leave2Used = true;
		
		int nFalseAnswers = curQuestion.answers.size() - 1;
		int rand = new Random().nextInt(nFalseAnswers);
		int iFalseAnswer = 0;
		for (int i=0; i < layout.getChildCount(); i++) {
			ValvobexQuizAnswerButton button = (ValvobexQuizAnswerButton) layout.getChildAt(i);
			// Each button's tag is the answer it shows, set in setQuestion.
			ValvobexQuiz.ValvobexQuestion.ValvobexAnswer answer = (ValvobexQuiz.ValvobexQuestion.ValvobexAnswer) button.getTag();
			if (!answer.correct) {
				if (iFalseAnswer != rand) {
					button.setEnabled(false);
				}
				iFalseAnswer++;
			}
		}
		
		ValvobexPreferences.instance.user.coins -= coinsForHintLeaveTwo;
		ValvobexPreferences.instance.write();
	}

	/**
	 * Shows or hides the hint overlay and pauses or resumes the timer to match. The timer is
	 * paused and the hints refreshed only once a quiz has loaded, while closing always resumes it.
	 */
	protected void setHintView(boolean open) {
		View valvobexOverlayLayout = findViewById(ValvobexResources.getResourceId("id/valvobexOverlayLayout"));
		valvobexOverlayLayout.setVisibility(open ? View.VISIBLE : View.GONE);
		valvobexOverlayLayout.setClickable(open);
		
		hintViewOpen = open;
		
		if (open) {
			if (quiz != null) {
				quizProgress.pause();
				setHints();
			}
		} else {
			quizProgress.resume();
		}
	}
	
	/**
	 * Rebuilds the screen for quiz.questions[iQuestion]: text, one answer button per answer, hint
	 * flags and the timer. It returns early when the end dialog is open, so callers that close the
	 * dialog clear endDialogOpen first.
	 */
	private void setQuestion(boolean scrollQuestion) {
		if (quiz.questions.size() == 0 || endDialogOpen) {
			return;
		}

		titleBar.setIconAnimation(false);
		
		curQuestion = quiz.questions.get(iQuestion);
		questionText.setText(curQuestion.question);
		// Drops the previous question's buttons so only this question's answers remain as
		// children.
		layout.removeAllViewsInLayout();
		
		for (Iterator<ValvobexQuiz.ValvobexQuestion.ValvobexAnswer> iter = curQuestion.answers.iterator(); iter.hasNext();) {
			ValvobexQuiz.ValvobexQuestion.ValvobexAnswer answer = iter.next();
			ValvobexQuizAnswerButton button = new ValvobexQuizAnswerButton(this, null);
			// The answer is stored as the tag so leave2 and setCorrectMode can read correctness
			// and ids back from the button.
			button.setTag(answer);
			
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setCorrectMode((ValvobexQuizAnswerButton) view);
				}
			});
			
			layout.addView(button);

			// The margin is set after addView, because the layout fills in LinearLayout parameters
			// for the button only when it is added.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
			lp.topMargin = ValvobexUtils.dpToPx(10, this);
			button.setLayoutParams(lp);
			
			button.setText(answer.answer);
		}
		
		// Per-question hints, and the answer, become available again for each new or replaced
		// question.
		leave2Used = false;
		showHitsUsed = false;
		questionAnswered = false;
		timeBonusView.setVisibility(View.GONE);
		
		quizProgress.setVisibility(View.VISIBLE);
		// The timer is given the current index, and scrollQuestion is false only when a question
		// is replaced in place.
		quizProgress.setQuestion(iQuestion, scrollQuestion);		
	}

	/**
	 * Handles an answer tap: logs it, scores it, highlights the correct answer and advances after
	 * a one second pause. Only the first tap on a question counts.
	 */
	protected void setCorrectMode(ValvobexQuizAnswerButton clickedButton) {
		if (questionAnswered) {
			return;
		}
		questionAnswered = true;
		final ValvobexQuiz.ValvobexQuestion.ValvobexAnswer clickedAnswer = (ValvobexQuiz.ValvobexQuestion.ValvobexAnswer) clickedButton.getTag();
		// The "|" separator is skipped only for the first question of a game, giving
		// "id,answer|id,answer".
		reportString += ((iQuestion == 0) ? "" : "|") + curQuestion.id + "," + clickedAnswer.id;
		
		int timeBonus = 0;
		// The elapsed time is read before stop() so the bonus uses the moment of the tap.
		float elapsedTime = quizProgress.getElapsedTime(); 
		quizProgress.stop();
		
		if (!clickedAnswer.correct) {
			clickedButton.setCorrectMode(false);
		} else {
			// A correct answer within the first half of the time limit earns a proportional bonus
			float timeFrame = curQuestion.timeLimit * .5f;
			
			if (elapsedTime < timeFrame) {
				// Example: timeLimit 20 gives timeFrame 10; with elapsedTime 4 and timeBonus 30
				// the bonus is (int)(30 * 6 / 10) = 18. At or after half the limit the bonus stays
				// 0.
				timeBonus = (int)(curQuestion.timeBonus * (timeFrame - elapsedTime) / timeFrame);
			}
			
			score += curQuestion.score + timeBonus;
		}

		// The correct answer is highlighted in every case, so after a wrong tap the player sees
		// both the wrong choice and the right one.
		for (int i=0; i < layout.getChildCount(); i++) {
			ValvobexQuizAnswerButton button = (ValvobexQuizAnswerButton) layout.getChildAt(i);
			ValvobexQuiz.ValvobexQuestion.ValvobexAnswer answer = (ValvobexQuiz.ValvobexQuestion.ValvobexAnswer) button.getTag();
			if (answer.correct) {
				button.setCorrectMode(true);
			}
		}

		// After one second the index advances. A wrong answer or the last question opens the end
		// dialog, won only if the last answer was correct; otherwise the next question scrolls in.
		// Because the index has already moved on, continuing after a wrong answer starts from the
		// following question.
		handler.postDelayed(new Runnable() {
			public void run() {
				iQuestion++;
				if (!clickedAnswer.correct || iQuestion >= quiz.questions.size()) {
					displayQuizEndDialog(clickedAnswer.correct);
				} else {
					setQuestion(true);
				}
			}
		}, 1000);
		
		scoreTextView.setText(score + "");
		
		if (timeBonus > 0) {
			((TextView) findViewById(ValvobexResources.getResourceId("id/scringoText2"))).setText("+" + timeBonus);
			timeBonusView.setVisibility(View.VISIBLE);
			Animation timeBonusAnimation = AnimationUtils.loadAnimation(this, ValvobexResources.getResourceId("anim/valvobex_time_bonus"));
			timeBonusAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					// Hiding the bonus view is posted rather than done inside the animation
					// callback itself.
					new Handler().post(new Runnable(){
						@Override
						public void run() {
							timeBonusView.setVisibility(View.GONE);
						}
					});
				}
			});
			timeBonusInternalView.startAnimation(timeBonusAnimation);
		}
		
		// When muted, the method ends here after all scoring and display work is done.
		if (ValvobexPreferences.instance.userInfo.playQuizOnMute) {
			return;
		}
		
		String res = "raw/valvobex_correct_sound";
		if (!clickedAnswer.correct) {
			res = "raw/valvobex_wrong_sound";
		}
		
		// MediaPlayer.create returns null when the player cannot be created; in that case the
		// sound is skipped. Each player releases itself when playback completes.
		MediaPlayer sound = MediaPlayer.create(ValvobexQuizActivity.this, ValvobexResources.getResourceId(res));
		if (sound == null) {
			return;
		}
		
		sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		
		sound.start();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open hint overlay, which also resumes the timer.
		if (hintViewOpen) {
			setHintView(false);
			return;
		}
		
		// Otherwise a confirmation dialog asks to quit. On yes, the answers are reported and the
		// base Back handling runs through the outer super, bypassing this override so the dialog
		// does not reopen.
		ValvobexDisplayUtils.displayYesNoDialog(this, 
				getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_cancel")),
				getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_lose_score")),
				getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")),
				getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							reportQuiz();
							ValvobexQuizActivity.super.onBackPressed();
						}
					}
				});
	}
	
	/**
	 * Builds the non-cancelable end-of-game dialog and sends the score first. It does nothing
	 * while the activity is paused or a dialog is already open. gameWon only selects the message
	 * and colour and whether continuing is offered.
	 */
	public void displayQuizEndDialog(boolean gameWon) {
		if (quizDestroyed || endDialogOpen) {
			return;
		}

		titleBar.setIconAnimation(false);
		quizProgress.stop();
		
		endDialogOpen = true;
		
		setScore();		
		
		// A translucent full-screen dialog dimmed to 0.6 over the quiz; setCancelable(false) means
		// only its own options can close it.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(lp);        
		dialog.setCancelable(false);
		
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_quiz_end_dialog"));

		String message = "";
		TextView messageView = (TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndMessage")); 
		if (gameWon) {
			message = getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_success_message"));
			messageView.setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/valvobexQuizCongratulations")));				
		} else {
			message = getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_failure_message"));
			messageView.setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/valvobexQuizGameOver")));
		}
		messageView.setText(message);
			
		String pointsMessage = String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_score_message")), score);
		((TextView) (dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndScoredPointsMessage")))).setText(pointsMessage);

		// Unlike the purchase buttons on the quiz screen, these open the store screen instead of
		// buying directly, and they are shown whenever the product is known, even if the store is
		// not ready.
		ValvobexPurchaseHintsButton purchace100CoinsButton = (ValvobexPurchaseHintsButton) dialog.findViewById(ValvobexResources.getResourceId("id/scringoQuizPurchase100CoinsButton"));
		ValvobexSkuDetails coins100Details = ValvobexQuizStoreController.instance.getProductByKey("valvobex.coins.100");
		if (coins100Details == null) {
			purchace100CoinsButton.setVisibility(View.GONE);
		} else {
			purchace100CoinsButton.setVisibility(View.VISIBLE);
			purchace100CoinsButton.setText(ValvobexQuizStoreController.getProductTitle(coins100Details));
			purchace100CoinsButton.setPrice(coins100Details.getPrice());
			purchace100CoinsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(ValvobexQuizActivity.this, ValvobexQuizStoreActivity.class);
					startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
		}
		
		ValvobexUser user = ValvobexPreferences.instance.user;
		View coinsToContinueButtonView = dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndCoinsToContinueOption"));
		String coinsToContinueMessage = String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_coins_to_conitue_message")), coinsToConitueGame);
		TextView coinsToContinueButton = (TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndCoinsToContinueButton")); 
		coinsToContinueButton.setText(coinsToContinueMessage);
		View valvobexOverlayLayout = dialog.findViewById(ValvobexResources.getResourceId("id/valvobexOverlayLayout"));
		
		// Continuing is offered only after a loss with questions left. When coins are short the
		// option is disabled and an overlay is shown over it; otherwise paying deducts and writes
		// the coins, reports them, clears endDialogOpen so setQuestion will run, and shows the
		// question at iQuestion.
		if (!gameWon && iQuestion < quiz.questions.size()) {
			if (user.coins < coinsToConitueGame) {
				coinsToContinueButtonView.setEnabled(false);
				valvobexOverlayLayout.setVisibility(View.VISIBLE);
			} else {
				coinsToContinueButtonView.setEnabled(true);
				valvobexOverlayLayout.setVisibility(View.GONE);
				coinsToContinueButton.setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
						ValvobexPreferences.instance.user.coins -= ValvobexQuizActivity.coinsToConitueGame;
						ValvobexPreferences.instance.write();
						useCoins(coinsToConitueGame);
						endDialogOpen = false;
						dialog.dismiss();
						setQuestion(true);
					}
				});				
			}
		} else {
			coinsToContinueButtonView.setVisibility(View.GONE);				
		}
		
		// Builds for this store never show the continue option, whatever the branch above decided.
		if (ValvobexPreferences.instance.builtForStore == Valvobex.ValvobexBuiltForStore.AMAZON) {
			coinsToContinueButtonView.setVisibility(View.GONE);
		}
		
		// Hidden by default and shown only when rewards are enabled, the score reaches the
		// configured threshold and a free app url has arrived.
		View freeGameOption = dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndFreeGameButton"));
		freeGameOption.setVisibility(View.GONE);
		freeGameOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ValvobexAppAdsUtils.clickWeb(3);
				
				Intent intent = new Intent(ValvobexQuizActivity.this, ValvobexAppDiscoveryActivity.class);
				intent.putExtra("clickUrl", freeAppUrl);
				startActivity(intent);
				
				ValvobexEventLogger.instance.addEvent("quiz", "reward-clicked", quizId);
			}
		});
		if (ValvobexPreferences.instance.applicationData.appReward && score >= ValvobexPreferences.instance.applicationData.appRewardQuizThreshold
				&& freeAppUrl != null) {
			freeGameOption.setVisibility(View.VISIBLE);
			ValvobexEventLogger.instance.addEvent("quiz", "reward-displayed", quizId);
		}
		
		TextView newGameOption = (TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndNewGameButton"));
		newGameOption.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_new_game_message")));
		// The answers are reported before startQuiz, because startQuiz empties reportString for
		// the new game.
		newGameOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endDialogOpen = false;
				dialog.dismiss();
				reportQuiz();
				startQuiz();
			}
		});
		
		TextView highScoresOption = (TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndHighScoresButton"));
		highScoresOption.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_high_scores_message")));
		highScoresOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexQuizActivity.this, ValvobexScoresActivity.class);
				intent.putExtra("level", "quiz_" + quizId);
				intent.putExtra("type", 1);
				
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		TextView suggestQuestionOption = (TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndSuggestQuestionButton"));
		suggestQuestionOption.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_suggest_question_message")));
		suggestQuestionOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexQuizActivity.this, ValvobexSuggestQuestionActivity.class);
				intent.putExtra("quizId", quizId);
				startActivity(intent);
			}
		});

		TextView exitOption = (TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndExitButton"));
		exitOption.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_quit_end_exit_message")));
		// Reports the game and then leaves the screen through the base Back handling, without the
		// quit confirmation.
		exitOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endDialogOpen = false;
				dialog.dismiss();
				reportQuiz();
				handleQuizEnd();
			}
		});
		
		dialog.show();
		
		ValvobexEventLogger.instance.addEvent("quiz", "end", quizId);
	}

	/**
	 * Sends the final score under the level "quiz_<quizId>"; the id returned asynchronously is
	 * kept in scoreRequestId and sent with later scores of the same game.
	 */
	private void setScore() {
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotId(int id) {
				scoreRequestId = id;
			}
		});		
		wrapper.setScore(score, "quiz_" + quizId, scoreRequestId);
	}

	/**
	 * Resets per-game state and hides the quiz views behind a progress bar, then requests the
	 * quiz. The result is stored in quiz at once, and the view work that follows is posted to the
	 * UI thread, where it shows the first question and starts the free app lookup.
	 */
	private void startQuiz() {
		iQuestion = 0;
		score = 0;
		scoreRequestId = -1;
		reportString = "";
		
		scoreTextView.setText(score + "");
		
		questionText.setVisibility(View.INVISIBLE);
		layout.setVisibility(View.INVISIBLE);
		timeBonusView.setVisibility(View.INVISIBLE);
		timeBonusInternalView.setVisibility(View.INVISIBLE);
		quizProgress.setVisibility(View.INVISIBLE);

		ValvobexDisplayUtils.setProgressBar(this, true);
		
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotQuiz(final ValvobexQuiz aQuiz) {
				quiz = aQuiz;
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						quizProgress.setQuiz(quiz);							
						
						ValvobexDisplayUtils.setProgressBar(ValvobexQuizActivity.this, false);

						findViewById(ValvobexResources.getResourceId("id/valvobexLayout")).setVisibility(View.VISIBLE);

						questionText.setVisibility(View.VISIBLE);
						layout.setVisibility(View.VISIBLE);						
						timeBonusInternalView.setVisibility(View.VISIBLE);
						setQuestion(true);
						
						getFreeApp();
					}
				});
			}
		});
		
		wrapper.getQuiz(quizId);
		
		ValvobexEventLogger.instance.addEvent("quiz", "start", quizId);
	}

	/**
	 * Asks for a "free" app ad and stores its url for the end dialog; until the reply arrives
	 * freeAppUrl stays null and the reward option stays hidden.
	 */
	private void getFreeApp() {
		ValvobexAppAdsUtils.getApplovinAd("free", new ValvobexAppAdsUtils.ValvobexAppAdListener() {
			@Override
			public void gotAppAd(ValvobexAppAd appAd) {
				freeAppUrl = appAd.url;
			}
		});
	}

	/**
	 * Sends the collected answers unless nothing was answered in this game.
	 */
	private void reportQuiz() {
		if (reportString.equals("")) {
			return;
		}
		
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(null);
		wrapper.reportQuiz(quizId, reportString);
	}

	/**
	 * Calls the base Back handling directly, so none of this class's Back handling runs.
	 */
	private void handleQuizEnd() {
		super.onBackPressed();
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Marks the screen as away so that a timer finishing in the background does not open the
    	// end dialog.
    	quizDestroyed = true;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	quizDestroyed = false;
    }
}
