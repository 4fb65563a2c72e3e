/*
 * Tracks the signed-in user's social graph: follower and following lists from the server, nearby
 * users found from the device location, and a count of Facebook and Twitter app users not yet
 * followed. Server callbacks repost themselves to the main thread, replace or refill the shared
 * lists there, and then notify registered observers. The unfollowed and nearby notifications also
 * send badge broadcasts. getUnfollowedFriends starts the agent requests whose completion drives
 * updateUnfollowedFriends.
 */
package com.valvobex.controller;

import android.content.Context;

import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.List;

public class ValvobexFriendsController
{
	/**
	 * Shared instance used by the static observer and notification methods.
	 */
	public static ValvobexFriendsController instance = new ValvobexFriendsController();
	
	/**
	 * Recomputed from scratch by updateUnfollowedFriends and reads as 0 until then.
	 */
	private int nUnfollowedUsers = 0;
	
	/** The lists change on the main thread, where the send-to list counts them. */
	public List<ValvobexUser> followers;
	public List<ValvobexUser> followings;
	public List<ValvobexUser> nearby;
	
	private List<ValvobexFriendsControllerObserver> controllerObservers = new ArrayList<ValvobexFriendsControllerObserver>();

	public ValvobexFriendsController()
	{
		// All three lists start empty rather than null, so getNearByUsers can lock on nearby and
		// its first call is not skipped.
		followers = new ArrayList<ValvobexUser>();
		followings = new ArrayList<ValvobexUser>();
		nearby = new ArrayList<ValvobexUser>();
	}
	
	/**
	 * Add an observer
	 * 
	 * @param inObserver The observer to add
	 */
	public static void registerObserver(ValvobexFriendsControllerObserver inObserver)
	{
		// Observers are kept in a plain list with no duplicate check and are notified in
		// registration order.
		instance.controllerObservers.add(inObserver);
	}
	
	/**
	 * Remove an observer
	 * 
	 * @param inObserver The observer to remove
	 */
	public static void unregisterObserver(ValvobexFriendsControllerObserver inObserver)
	{
		instance.controllerObservers.remove(inObserver);
	}
	
	/**
	 * Notifies all the observers after a change in the friends list
	 */
	public static void notifyUnfollowedFriendsObservers()
	{
		for (ValvobexFriendsControllerObserver observer : instance.controllerObservers)
		{
			observer.gotUnfollowedFriends();
		}
		
		ValvobexController.sendBadgeBroadcast(Valvobex.ValvobexFeature.FIND_FRIENDS);
	}
	
	/**
	 * Notifies all the observers after a change in the nearby users list
	 */
	public static void notifyNearbyObservers()
	{
		for (ValvobexFriendsControllerObserver observer : instance.controllerObservers)
		{
			observer.gotNearby();
		}
		
		ValvobexController.sendBadgeBroadcast(Valvobex.ValvobexFeature.RADAR);
	}

	/**
	 * Notifies all the observers after a change in the users list
	 */
	public static void notifyFollowersObservers()
	{
		// Used for both follower and following results and for follow count changes. Unlike the
		// other notifiers, it sends no badge broadcast.
		for (ValvobexFriendsControllerObserver observer : instance.controllerObservers)
		{
			observer.gotFollowers();
		}
	}
	
	/**
	 * Counts how many unfollowed friends the system has
	 * Should only be called after doing getUnfollowedFriends()
	 */
	public void updateUnfollowedFriends()
	{
		// Counts every app user with isFavorite false from each service that is connected in
		// preferences, so someone listed by both agents counts twice. For example, 3 unfollowed on
		// Facebook and 2 on Twitter give 5.
		nUnfollowedUsers = 0;
		
		if (ValvobexPreferences.isConnectedToFacebook())
		{
			for (ValvobexUser valvobexUser : ValvobexFacebookAgent.instance.getAppUsers())
			{
				if (valvobexUser.isFavorite == false)
				{
					++nUnfollowedUsers;
				}
			}
		}
		
		if (ValvobexPreferences.isConnectedToTwitter())
		{
			for (ValvobexUser valvobexUser : ValvobexTwitterAgent.instance.appUsers)
			{
				if (valvobexUser.isFavorite == false)
				{
					++nUnfollowedUsers;
				}
			}
		}

		notifyUnfollowedFriendsObservers();
	}

	/**
	 * Get the followings and followers of this user
	 * 
	 */
	public boolean getAllFriends()
	{
		// Uses |= rather than ||, so the followings request is still sent after the followers
		// request. The result is true if either was sent, and both depend on the same signed-in
		// user check.
		boolean fCalled = false;
		
		// should we get the followers
		fCalled |= doGetFollowers();
		
		// should we get the followings
		fCalled |= doGetFollowings();
		
		return fCalled;
	}
	
	/**
	 * Gets the followings of this user
	 * 
	 */
	public boolean doGetFollowings()
	{
		boolean fCalled = false;
		
		// Nothing is requested without a signed-in user, and the false result tells the caller so.
		if (ValvobexPreferences.instance.user != null)
		{
			fCalled = true;
			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
			{
				@Override
				public void gotUsers(final List<ValvobexUser> users)
				{
					// When postedToMainThread returns true, this invocation stops and the posted
					// Runnable calls gotUsers again with the same list. The list is therefore only
					// replaced in the run where it returns false.
					if (ValvobexUtils.postedToMainThread(new Runnable() { public void run() { gotUsers(users); } }))
					{
						return;
					}
					synchronized(followings)
					{
						// The reference is replaced by the server's list, not copied into the old
						// one.
						followings = users;
					}
					
					// inform that we got followings
					notifyFollowersObservers();
				}
			});
			wrapper.getOtherFollowings(ValvobexPreferences.instance.user);
		}
		
		return fCalled;
	}

	/**
	 * Gets the followers of this user
	 * 
	 */
	public boolean doGetFollowers()
	{
		boolean fCalled = false;
		
		if (ValvobexPreferences.instance.user != null)
		{
			fCalled = true;
			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
			{
				@Override
				public void gotUsers(final List<ValvobexUser> users)
				{
					if (ValvobexUtils.postedToMainThread(new Runnable() { public void run() { gotUsers(users); } }))
					{
						return;
					}
					synchronized(followers)
					{
						followers = users;
					}
					
					// inform that we got followers
					notifyFollowersObservers();
				}
			});
			
			wrapper.getOtherFollowers(ValvobexPreferences.instance.user);
		}
		
		return fCalled;
	}
	
	/**
	 * Connect to the server and gets the users close to the current location
	 * 
	 * @param context The context used to get the current location
	 */
	public boolean getNearByUsers(Context context)
	{
		// do we want to get an update from the server
		synchronized (nearby)
		{
			// A non-empty nearby list acts as a cache: no request is made and false is returned.
			if (nearby.size() != 0)
			{
				return false;
			}
		}

		ValvobexLocation curLocation = ValvobexLocationUtils.getCurrentLocation(context);
		
		if (curLocation == null)
		{
			// Without a current location nothing is requested, and false is returned.
			return false;
		}

		
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
		{
			@Override
			public void gotUsers(final List<ValvobexUser> users)
			{
				if (ValvobexUtils.postedToMainThread(new Runnable() { public void run() { gotUsers(users); } }))
				{
					return;
				}
				synchronized (nearby)
				{
					// The list is cleared and refilled in place, so the nearby reference stays the
					// same, and anonymous users are left out.
					nearby.clear();
	
					// update the user list
					for (ValvobexUser valvobexUser : users)
					{
						if (valvobexUser.isAnonymous()) continue;
						nearby.add(valvobexUser);
					}
				}
				
				notifyNearbyObservers();
			}
		});

		// Longitude is passed before latitude.
		wrapper.getNearbyUsers(curLocation.longitude, curLocation.latitude, 10000L);
		
		// True means a request was sent, not that results arrived; those come later through
		// gotNearby.
		return true;
	}
	
	/**
	 * Count for the number of unfollowed friends
	 */
	public void getUnfollowedFriends()
	{
		// One listener serves both agents, so with both connected the count is recomputed and
		// observers are notified once per completed request.
		final ValvobexEventListener listener = new ValvobexEventListener()
		{
			@Override
			public void gotUsers(List<ValvobexUser> users)
			{
				// update the unfollowed friends
				updateUnfollowedFriends();
			}
		};
		
		// Each service is asked only when it is connected in preferences and its authenticate()
		// returns true.
		if (ValvobexPreferences.isConnectedToFacebook() && ValvobexFacebookAgent.instance.authenticate())
		{
			ValvobexFacebookAgent.instance.getAppFriends(listener);
		}

		if (ValvobexPreferences.isConnectedToTwitter() && ValvobexTwitterAgent.instance.authenticate())
		{
			ValvobexTwitterAgent.instance.getAppFriends(listener);
		}
	}
	
	/**
	 * Gets How many unfollowed friends the system has
	 * Should only be called after doing getUnfollowedFriends()
	 * 
	 * @return The number of unfollowed users
	 */
	public int getUnfollowedUsersNumber()
	{
		return nUnfollowedUsers;
	}
	
	/**
	 * Updates the counters after the user started following someone
	 * 
	 * @param user The followed user
	 */
	public synchronized void addFollowing(ValvobexUser user)
	{
		// Counts change only locally here, with no server request, and a signed-in user must be
		// present in preferences. The recount uses whatever app user lists the agents already
		// hold.
		user.numFollowers++;
		ValvobexPreferences.instance.user.numFollowing++;
		updateUnfollowedFriends();
		notifyFollowersObservers();
	}

	/**
	 * Updates the counters after the user stopped following someone
	 * 
	 * @param user The unfollowed user
	 */
	public synchronized void removeFollowing(ValvobexUser user)
	{
		user.numFollowers--;
		ValvobexPreferences.instance.user.numFollowing--;
		updateUnfollowedFriends();
		notifyFollowersObservers();
	}

	/**
	 * Gets how many users are close to this user
	 * 
	 * @return The number of users close to this user
	 */
	public int getNearByUsersNumber()
	{		
		// A null list reads as 0 and is not locked.
		if (nearby == null)
		{
			return 0;
		}
		
		synchronized (nearby)
		{
			return nearby.size();
		}
	}

}
