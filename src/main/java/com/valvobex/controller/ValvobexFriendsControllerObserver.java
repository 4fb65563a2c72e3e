/*
 * Callbacks the friends controller calls on its registered observers when follower,
 * unfollowed-friend or nearby data changes.
 */
package com.valvobex.controller;

public interface ValvobexFriendsControllerObserver
{
	/**
	 * Called when the number of unfollowed friends was updated
	 */
	void gotUnfollowedFriends();
	/**
	 * Called if we got the followers
	 */
	void gotFollowers();
	/**
	 * Called when we got user list
	 * This is the list of all the users close by
	 */
	void gotNearby();
}
