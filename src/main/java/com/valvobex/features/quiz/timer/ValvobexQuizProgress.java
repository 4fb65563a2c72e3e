/*
 * Shows a horizontal strip of per-question score items behind one countdown timer, and keeps the
 * strip scrolled so the current question lines up with the timer. The constructor inflates the
 * layout and adds a wide leading spacer. setQuiz appends one item per question plus a trailing
 * spacer, and setQuestion restarts the timer for one question and moves the strip on. setQuiz must
 * run before setQuestion, which reads the questions it stored. The timer's callbacks are relayed
 * to the handlers set here.
 */
package com.valvobex.features.quiz.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valvobex.api.ValvobexQuiz;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexUtils;

public class ValvobexQuizProgress extends RelativeLayout {
	
	private ValvobexQuizTimer timer;
	private ValvobexQuiz quiz;
	private HorizontalScrollView scrollView;
	private LinearLayout layout;
	private View spacerFooter;
	private View spacerHeader;
	/**
	 * Width in pixels of the blank views at both ends of the strip, so the first and last items
	 * can still be scrolled to the timer's position.
	 */
	private static final int SPACER_WIDTH = 2000;
	private ValvobexQuizTimerCompletionHandler completionHandler;
	private ValvobexQuizTimerBlinkHandler blinkHandler;
	/**
	 * Index last passed to setQuestion; onLayout uses it to recompute the scroll offset.
	 */
	private int curQuestion;

	public ValvobexQuizProgress(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_progress"), this);
		
		scrollView = (HorizontalScrollView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		// the list is scrolled only by code, user touches are swallowed
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		layout = (LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexLayout"));
		
		timer = (ValvobexQuizTimer) findViewById(ValvobexResources.getResourceId("id/valvobexQuizTimer"));
		
        // Added before any question items, so item positions start SPACER_WIDTH pixels into the
        // strip.
        LinearLayout.LayoutParams spacerHeaderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 10);	
		spacerHeaderParams.width = SPACER_WIDTH;
		spacerHeader = new View(context);
		spacerHeader.setLayoutParams(spacerHeaderParams);
		layout.addView(spacerHeader);
	}
	
	public void refresh() {
		timer.requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Rescrolls on every layout so the current question stays aligned; with r = 1080, a
		// density of 3 (18dp = 54px, 80dp = 240px) and curQuestion = 2, the target x is 2000 -
		// (540 - 54) + 480 = 1994.
		int timerCenterPx = ValvobexUtils.dpToPx(18, getContext());
		int questionWidth = ValvobexUtils.dpToPx(80, getContext());
		int relativeScroll = curQuestion * questionWidth;
		scrollView.scrollTo(SPACER_WIDTH - ((r/2) - timerCenterPx) + relativeScroll, 0);
	}
	
	public void setQuestion(int iQuestion, boolean scrollQuestion) {
		ValvobexQuiz.ValvobexQuestion question = quiz.questions.get(iQuestion);
		timer.setTime(question.timeLimit);
		timer.setBlinkTime(5);
		// The wrappers read the outer fields when they fire, so handlers set after this call still
		// get the events.
		timer.setCompletionHandler(new ValvobexQuizTimerCompletionHandler() {
			@Override
			public void onDone() {
				if (completionHandler != null) {
					completionHandler.onDone();
				}
			}
		});
		timer.setBlinkHandler(new ValvobexQuizTimerBlinkHandler() {
			
			@Override
			public void onStart() {
				if (blinkHandler != null) {
					blinkHandler.onStart();
				}
			}
		});
		
		timer.start();
		timer.setScore(question.score);
		
		curQuestion = iQuestion;
		// The first question needs no move, and with scrollQuestion false only the next onLayout
		// pass repositions the strip.
		if ((iQuestion > 0) && (scrollQuestion)) {
			scrollView.smoothScrollBy(ValvobexUtils.dpToPx(80, getContext()), 0);
		}
	}
	
	public void setQuiz(ValvobexQuiz aQuiz) {
		quiz = aQuiz;
		
		for (int i=0; i < quiz.questions.size(); i++) {
			ValvobexQuiz.ValvobexQuestion question = quiz.questions.get(i);
			ValvobexQuizProgressItem item = new ValvobexQuizProgressItem(getContext(), null);
			
			// The last item has no dash after it.
			if (i == quiz.questions.size() - 1) {
				item.removeLine();
			}
			
			item.setText(question.score);
			layout.addView(item);
		}
		
        // Added after the items so the last question can also be scrolled under the timer.
        LinearLayout.LayoutParams spacerFooterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 10);	
		spacerFooterParams.width = SPACER_WIDTH;
		spacerFooter = new View(getContext());
		spacerFooter.setLayoutParams(spacerFooterParams);
		layout.addView(spacerFooter);
	}
	
	public void stop() {
		timer.stop();
	}
	
	public void pause() {
		timer.pause();
	}
	
	public void resume() {
		timer.resume();
	}
	
	public float getElapsedTime() {
		return timer.getElapsedTime();
	}
	
	public void setCompletionHandler(final ValvobexQuizTimerCompletionHandler completionHandler) {
		this.completionHandler = completionHandler;
	}
	
	public void setBlinkHandler(ValvobexQuizTimerBlinkHandler blinkHandler) {
		this.blinkHandler = blinkHandler;
	}
}
