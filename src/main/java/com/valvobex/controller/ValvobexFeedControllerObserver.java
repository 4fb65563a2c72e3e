/*
 * Lets a screen hear when the feed or its count of new items changes.
 */
package com.valvobex.controller;

public interface ValvobexFeedControllerObserver
{
	/**
	 * Called after a change in the feed messages or in the number of new ones
	 */
	void gotNewFeedMessages();
}
