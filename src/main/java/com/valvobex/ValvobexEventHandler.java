package com.valvobex;

/**
 * Lets the host follow the SDK. Override only the callbacks needed; the others do nothing.
 */
public class ValvobexEventHandler {

	/**
	 * Called once the SDK has its application and user data from the server.
	 */
	public void onInitCompleted() {
	}

	/**
	 * Called with the action id of a feed post the user clicked.
	 */
	public void onPostItemClicked(String actionId) {
	}

	/**
	 * Called with the event id of a custom panel item the user clicked.
	 */
	public void onMenuItemClicked(String eventId) {
	}
}
