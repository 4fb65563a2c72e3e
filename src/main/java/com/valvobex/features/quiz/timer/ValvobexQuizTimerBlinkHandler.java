/*
 * A single callback the quiz timer makes as its final blinking phase starts.
 */
package com.valvobex.features.quiz.timer;

/**
 * Told once, on the main looper, when the last blinking seconds of the quiz timer begin.
 */
public interface ValvobexQuizTimerBlinkHandler {
	
	public void onStart();
}
