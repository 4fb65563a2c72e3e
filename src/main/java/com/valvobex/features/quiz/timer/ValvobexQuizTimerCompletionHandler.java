/*
 * A single callback the quiz timer makes when its countdown ends.
 */
package com.valvobex.features.quiz.timer;

/**
 * Told once, on the main looper, when the quiz timer runs out.
 */
public interface ValvobexQuizTimerCompletionHandler {
	
	public void onDone();
}
