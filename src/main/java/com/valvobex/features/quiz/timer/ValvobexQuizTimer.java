/*
 * Counts down one question's time limit by re-posting a task every 50 ms on a Handler, filling a
 * ValvobexQuizTimerCircle in proportion to elapsed time and toggling its colour during the final
 * blinkTime seconds. Elapsed time is the span since the latest startTimer call plus
 * lastPausedDiff, the total saved at the last pause or stop, so pause and resume accumulate.
 * Callers set the time and blink time, then call start.
 */
package com.valvobex.features.quiz.timer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

import java.util.Date;

public class ValvobexQuizTimer extends RelativeLayout {
	
	private Date startTime;
	/**
	 * Created with the view, so ticks run on the thread that constructed it.
	 */
	private Handler handler = new Handler();
	private static final int TIMER_TICK = 50;
	private ValvobexQuizTimerCircle circle;
	private TextView textView;
	private int time;
	private ValvobexQuizTimerCompletionHandler completionHandler;
	private ValvobexQuizTimerBlinkHandler blinkHandler;
	private int blinkTime;
	protected boolean shouldStop;
	private long lastBlinkTime;
	private boolean isDarkBlink;
	protected boolean blinkHandlerFired = false;
	/**
	 * Milliseconds already elapsed before the current run; start clears it.
	 */
	private long lastPausedDiff;

	public ValvobexQuizTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_timer"), this);
	
		circle = (ValvobexQuizTimerCircle) findViewById(ValvobexResources.getResourceId("id/valvobexQuizTimerCircle"));
		
		textView = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexQuizTimerText"));
	}
	
	public void setTime(int seconds) {
		time = seconds;
	}
	
	public void setBlinkTime(int seconds) {
		blinkTime = seconds;
	}
	
	public void start() {
		lastPausedDiff = 0;
		lastBlinkTime = 0;
		blinkHandlerFired = false;
		shouldStop = false;
		circle.reset();
		startTimer();
	}
	
	/**
	 * Takes effect at the next tick. The pending post still runs, then returns. The elapsed time
	 * is kept as it was at the stop.
	 */
	public void stop() {
		lastPausedDiff = diffFromStart();
		shouldStop = true;
	}
	
	public void pause() {
		// save current elapsed time
		lastPausedDiff = diffFromStart();
		shouldStop = true;
	}
	
	public void resume() {
		// just restart the timer -- last pause is saved and taken into account in diffFromStart
		shouldStop = false;
		startTimer();
	}
	
	private void startTimer() {
		startTime = new Date();
		// A tick still pending from the last run is dropped, so only one loop runs.
		handler.removeCallbacks(updateTimeTask);
		handler.postDelayed(updateTimeTask, 0);
	}
	
	/**
	 * Needs start() first, because startTime is null until then. While paused or stopped, only the
	 * time saved then counts.
	 */
	private long diffFromStart() {
		if (shouldStop) {
			return lastPausedDiff;
		}
		long now = System.currentTimeMillis();
		long diff = now - startTime.getTime();
		return diff + lastPausedDiff;
	}
	
    private Runnable updateTimeTask = new Runnable() {
        public void run() {
        	if (shouldStop) {
        		return;
        	}
        	
        	long now = System.currentTimeMillis();
        	long diff = now - startTime.getTime() + lastPausedDiff;
        	float remainingTime = time*1000f - diff;
        	// With time 10 and blinkTime 5, blinking begins once more than 5000 ms have passed.
        	if (remainingTime < blinkTime*1000f) {
        		// The colour flips after more than 500 ms of timer time; lastBlinkTime uses the
        		// same accumulated scale, so pauses do not shorten the interval.
        		if ((diff - lastBlinkTime) > 500) {
        			isDarkBlink = !isDarkBlink;
        			circle.setBlink(isDarkBlink);
        			lastBlinkTime = diff;
        		} else if (lastBlinkTime == 0) {
        			lastBlinkTime = diff;
        		}
        		if (!blinkHandlerFired) {
        			// Marked fired even when skipped, so the blink handler runs at most once per
        			// start.
        			if (time > 0 && blinkHandler != null) {
        				blinkHandler.onStart();
        			}
        			blinkHandlerFired = true;
        		}
        	}
        	// With time 0 this gives infinity or NaN, which fails ratio <= 1, so the loop ends on
        	// the first tick with no completion call.
        	float ratio = diff/(time*1000f);
        	if (ratio < 0) {
        		ratio = 0;
        	}
        	circle.setRatio(ratio);
        	
        	// A ratio of exactly 1 still ticks once more; completion fires on the first tick past
        	// the limit, and no further tick is posted.
        	if (ratio <= 1) {
        		// keep firing
        		handler.postDelayed(this, TIMER_TICK);
        	} else {
        		if (time > 0 && completionHandler != null) {
        			completionHandler.onDone();
        		}
        	}
        }
     };

	public void setScore(int score) {
		textView.setText("" + score);
	
		// Fewer digits get a larger size: 950 shows at 22dp, 4200 at 18dp, 12000 at 14dp.
		int size = 14;
		if (score < 1000) {
			size = 22;
		} else if (score < 10000) {
			size = 18;
		}
		
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	public float getElapsedTime() {
		return diffFromStart() / 1000f;
	}

	public void setCompletionHandler(final ValvobexQuizTimerCompletionHandler completionHandler) {
		this.completionHandler = completionHandler;
	}
	
	public void setBlinkHandler(ValvobexQuizTimerBlinkHandler blinkHandler) {
		this.blinkHandler = blinkHandler;
	}
	
}
