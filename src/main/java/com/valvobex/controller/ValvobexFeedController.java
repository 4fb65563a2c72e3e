/*
 * Keeps the single in-memory activity feed: messages and likes are fetched from the server through
 * a protocol wrapper, or merged in through onNewMessages, and are combined into one list of
 * display items. The raw lists feedMessages and likes and the combined items list are shared
 * state, and code changes them while holding a lock on the list itself. After every rebuild or
 * merge, updateNewFeedNumber recounts unseen entries against the last-seen change numbers in
 * preferences and notifies observers. markAllAsSeen moves those marks forward, and failed fetches
 * are retried through a Handler.
 */
package com.valvobex.controller;

import android.os.Handler;

import com.valvobex.Valvobex;
import com.valvobex.ValvobexLikeButton;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.feed.ValvobexFeedItem;
import com.valvobex.features.feed.ValvobexFeedMessageItem;
import com.valvobex.features.feed.ValvobexLikeObjectItem;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ValvobexFeedController
{
	/**
	 * Shared instance created when the class is first initialised. The static observer methods and
	 * getDataIfNecessary work on it, and its no-argument Handler is bound to the Looper of that
	 * initialising thread.
	 */
	public static ValvobexFeedController instance = new ValvobexFeedController();
	
	/**
	 * List of all the feed items (messages and likes)
	 */
	protected ArrayList<ValvobexFeedItem> items;
	
	/**
	 * Internal list of feed messages
	 */
	private List<ValvobexFeedMessage> feedMessages;

	/**
	 * List of all the likes
	 */
	protected List<ValvobexLikeObject> likes;
	
	/**
	 * List of all the observers that would like to get notified
	 * when a message list has changed
	 */
	private List<ValvobexFeedControllerObserver> controllerObservers = new ArrayList<ValvobexFeedControllerObserver>();
	
	/**
	 * The handler that looks after the runnables
	 */
	private Handler handler = new Handler();
	
	/**
	 * The number of new messages since the last contact
	 */
	protected int nNewMessagesNumber;
	
	/**
	 * Returns the number of new messages since last contact
	 * 
	 * @return The number of new messages
	 */
	public int getNewMessagesNumber()
	{
		// Recomputed from scratch by updateNewFeedNumber and zero until the first recount.
		return nNewMessagesNumber;
	}
	
	/**
	 * Add an observer
	 * 
	 * @param inObserver The observer to add
	 */
	public static void registerObserver(ValvobexFeedControllerObserver inObserver)
	{
		// Observers are kept in a plain ArrayList with no duplicate check, so an observer
		// registered twice is notified twice.
		instance.controllerObservers.add(inObserver);
	}
	
	/**
	 * Remove an observer
	 * 
	 * @param inObserver The observer to remove
	 */
	public static void unregisterObserver(ValvobexFeedControllerObserver inObserver)
	{
		// ArrayList.remove drops only the first matching entry, so a doubly registered observer
		// needs two calls.
		instance.controllerObservers.remove(inObserver);
	}
	
	/**
	 * Notifies all the observers after a change in the messages
	 */
	public static void notifyNewMessagesObservers()
	{
		// Observers are called in registration order, and then the ACTIVITY badge broadcast is
		// sent, so badges refresh after every recount.
		for (ValvobexFeedControllerObserver observer : instance.controllerObservers)
		{
			observer.gotNewFeedMessages();
		}
		
		ValvobexController.sendBadgeBroadcast(Valvobex.ValvobexFeature.ACTIVITY);
	}
	
	/**
	 * Simple function that tests whether this like object is a simple like for
	 * basic feed message. (Don't show a "XX Liked YY" text if it is just a basic like from
	 * XX to his feed message YY)
	 * 
	 * @param inLike The like to check
	 * 
	 * @return true if it should be filtered, false otherwise
	 */
	@SuppressWarnings("unchecked")
	private boolean filterSelfLike(ValvobexLikeObject inLike)
	{
		// Only POST likes are checked. A like whose only user is the sender of the liked message
		// is hidden. If the sender is first among several users, the first two users are swapped
		// so another user comes first: users [sender, Ann] become [Ann, sender] and the like is
		// kept. The swap changes the like object itself.
		if (inLike.type == ValvobexLikeButton.ValvobexLikeObjectType.POST)
		{
			if (inLike.users.size() == 1 && inLike.users.get(0).isEqualsTo(inLike.feedMessage.senderIdentifier))
			{
				return true;
			}
			else if (inLike.users.size() > 1 && inLike.users.get(0).isEqualsTo(inLike.feedMessage.senderIdentifier))
			{
				Collections.swap(inLike.users, 0, 1);
			}
		}
		
		return false;
	}
	
	/**
	 * Connect to the server and get the feed
	 * 
	 * @param fForceGet Force the getting the feed (and not use the local cache)
	 */
	public void getFeed(boolean fForceGet)
	{
		// A fetch happens only when it is forced or when no feed has been built yet. Otherwise the
		// cached items are kept and observers are simply notified again.
		if (fForceGet || items == null)
		{
			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
			{
				@Override
				public void gotFeedMessages(List<ValvobexFeedMessage> feedList, List<ValvobexLikeObject> likesList)
				{
					// The server lists replace the old ones wholesale, and the change numbers
					// saved below are taken from their first elements.
					feedMessages = feedList;
					
					// update the change number
					synchronized (feedMessages)
					{
						if (feedMessages != null && feedMessages.size() > 0)
						{
							// Preferences are only updated in memory here; in this class,
							// markAllAsSeen is the only caller of write().
							ValvobexPreferences.instance.userInfo.feedChangeNumber = feedMessages.get(0).resendId;
						}
					}
					
					likes = likesList;
					
					// update the change number
					synchronized (likes)
					{
						if (likes != null && likes.size() > 0)
						{
							ValvobexPreferences.instance.userInfo.likesChangeNumber = likes.get(0).changeNumber;
						}
					}
					
					// The first result creates the list. Later results clear it in place, so a
					// reference already returned by getItems keeps seeing the current feed.
					if (items == null)
					{
						items = new ArrayList<ValvobexFeedItem>();
					}
					else
					{
						synchronized (items)
						{
							items.clear();
						}
					}
					
					synchronized (items)
					{
						synchronized (feedMessages)
						{
							// Every message becomes an item. Likes are appended afterwards, and
							// then the whole list is sorted once.
							for (ValvobexFeedMessage message : feedMessages)
							{
								ValvobexFeedMessageItem item = new ValvobexFeedMessageItem(message);
								items.add(item);
							}
						}
					}

					synchronized (items)
					{
						synchronized (likes)
						{
							for (ValvobexLikeObject like : likes)
							{
								// filter the self likes
								if (filterSelfLike(like)) continue;
								
								// Self likes were skipped above, so they appear neither in the
								// items nor in the count.
								ValvobexFeedItem item = new ValvobexLikeObjectItem(like);
								items.add(item);
							}
						}
						
						// newest first
						Collections.sort(items, new Comparator<ValvobexFeedItem>()
						{
							@Override
							public int compare(ValvobexFeedItem object1, ValvobexFeedItem object2)
							{
								// Returns 1 when the first item is older, so later times sort
								// first: items at 10:00 and 10:05 end up as 10:05, 10:00. Equal
								// times return 0, and since Collections.sort is stable, messages
								// then stay ahead of likes.
								if (object1.time.before(object2.time))
								{
									return 1;
								}
								else if (object1.time.after(object2.time))
								{
									return -1;
								}
								else
								{
									return 0;
								}
							}
						});
					}
					
					// Recounting also notifies observers, which is how they learn that the fetched
					// feed is ready.
					updateNewFeedNumber();
				}

				@Override
				public void onError(String errorStr)
				{
					// A server error schedules another attempt after 3000 ms.
					retry(3000);
				}
			});
			
			// When wrapper.getFeed() returns false, no callback is awaited and a shorter 1000 ms
			// retry is scheduled instead.
			if(!wrapper.getFeed())
			{
				retry(1000);
			}
		}
		else
		{
			// Nothing was fetched, but observers and badges are refreshed as if a fetch had
			// finished.
			notifyNewMessagesObservers();
		}
	}

	/**
	 * Execute an update of number of new messages
	 */
	public void updateNewFeedNumber()
	{
		// The count covers messages whose resendId is above the last-seen feed number, plus shown
		// likes whose changeNumber is above the last-seen likes number. For example, last seen 10
		// and resendIds 12, 11, 10 give 2.
		nNewMessagesNumber = 0;
		
		if (feedMessages != null)
		{
			synchronized (feedMessages)
			{
				for (ValvobexFeedMessage message : feedMessages)
				{
					if (ValvobexPreferences.instance.userInfo.lastSeenFeedChangeNumber < message.resendId)
					{
						++nNewMessagesNumber;
					}
				}
			}
		}
		
		if (likes != null)
		{	
			synchronized (likes)
			{
				for (ValvobexLikeObject like: likes)
				{
					// a self like is not shown, so it is not counted either
					if (filterSelfLike(like)) continue;
					
					if (ValvobexPreferences.instance.userInfo.lastSeenLikesChangeNumber < like.changeNumber)
					{
						++nNewMessagesNumber;
					}
				}
			}
		}
		
		// Observers are notified even when the count did not change.
		notifyNewMessagesObservers();
	}
	
	/**
	 * Merges new messages and likes into the existing lists
	 * 
	 * @param aMessages The new messages array
	 * @param aLikes The new likes array
	 */
	public void onNewMessages(List<ValvobexFeedMessage> aMessages, List<ValvobexLikeObject> aLikes)
	{
		// a couple of sanity tests
		if (feedMessages == null)
		{
			// A merge may arrive before any fetch, so all three lists are created empty when
			// missing. After that, getFeed(false) sees non-null items and does not fetch.
			feedMessages = new ArrayList<ValvobexFeedMessage>();
		}
		
		if (likes == null)
		{
			likes = new ArrayList<ValvobexLikeObject>();
		}
		
		if (items == null)
		{
			items = new ArrayList<ValvobexFeedItem>();
		}
		
		// got messages
		if (aMessages != null)
		{
			synchronized (items)
			{
				synchronized (feedMessages)
				{
					// need to check we don't have this message already
					for (int j = aMessages.size() - 1; j >= 0; --j)
					{
						// New messages are walked from last to first, and each unknown one is
						// inserted at index 0, so the batch keeps its own order on top: [A, B]
						// pushed onto [C] gives [A, B, C].
						ValvobexFeedMessage newMessage = aMessages.get(j);
						boolean found = false;

						for (ValvobexFeedMessage existingMessage : feedMessages)
						{
							// Duplicates are detected by resendId alone, and a known id is skipped
							// rather than updated.
							if (newMessage.resendId == existingMessage.resendId)
							{
								found = true;
								break;
							}
						}

						if (!found)
						{
							feedMessages.add(0, newMessage);
							
							ValvobexFeedMessageItem item = new ValvobexFeedMessageItem(newMessage);
							items.add(0, item);
						}
					}
				}
			}
		}
		
		// we got likes
		if (aLikes != null)
		{
			synchronized (likes)
			{
				// This uses the same last-to-first walk as for messages, here matching likes by
				// objectId.
				for (int j = aLikes.size() - 1; j >= 0; --j)
				{
					ValvobexLikeObject newLike = aLikes.get(j);
					
					if (filterSelfLike(newLike)) continue;
					
					int foundLike = -1;
					boolean update = false;
					int i = 0;

					for (ValvobexLikeObject existingLike : likes)
					{
						if (newLike.objectId == existingLike.objectId)
						{
							foundLike = i;
							// A repeated like replaces the stored one only when its changeNumber
							// is higher. An equal or lower number leaves the old like untouched.
							update = (newLike.changeNumber > existingLike.changeNumber);
							break;
						}
						else
						{
							++i;
						}
					}

					if (foundLike != -1)
					{
						if (update)
						{
							// The newer like keeps its own users followed by all users of the
							// replaced like, then moves to the top: new users [Ann] and old [Bob,
							// Cy] give [Ann, Bob, Cy].
							newLike.users.addAll(likes.get(foundLike).users);
							likes.remove(foundLike);
							likes.add(0, newLike);
						}
					}
					else
					{
						likes.add(0, newLike);
					}
				}
			}
			
			synchronized (items)
			{
				// The items list gets a second pass with the same rules, matching like items by
				// objectId. Each new item wraps newLike, which the pass above may already have
				// given merged users.
				for (int j = aLikes.size() - 1; j >= 0; --j)
				{
					ValvobexLikeObject newLike = aLikes.get(j);
					
					if (filterSelfLike(newLike)) continue;

					int foundLike = -1;
					boolean update = false;
					int i = 0;

					for (ValvobexFeedItem item : items)
					{
						if (item instanceof ValvobexLikeObjectItem && ((ValvobexLikeObjectItem)item).object.objectId == newLike.objectId)
						{
							foundLike = i;
							update = (newLike.changeNumber > ((ValvobexLikeObjectItem)item).object.changeNumber);
							break;
						}
						else
						{
							++i;
						}
					}

					if (foundLike != -1)
					{
						// we found an existing like, just update
						if (update)
						{
							// move this like to the top
							items.remove(foundLike);
							// Unlike a fetch, a merge does not sort: changed and new items simply
							// go to index 0.
							ValvobexLikeObjectItem item = new ValvobexLikeObjectItem(newLike);
							items.add(0, item);
						}
					}
					else
					{
						// it's a new one
						ValvobexLikeObjectItem item = new ValvobexLikeObjectItem(newLike);
						items.add(0, item);
					}
				}
			}
		}
		
		// update the number
		updateNewFeedNumber();
	}

	/**
	 * Mark all the messages as seen
	 */
	public void markAllAsSeen()
	{
		// The last-seen marks are copied from the first message and the first like, and
		// preferences are written only if at least one mark moved. The recount then drops to zero
		// when those first entries carry the highest numbers.
		boolean fUpdated = false;
		
		if (feedMessages != null && feedMessages.size() > 0)
		{
			// mark this item
			ValvobexPreferences.instance.userInfo.lastSeenFeedChangeNumber = feedMessages.get(0).resendId;
			
			fUpdated = true;
		}
		
		if (likes != null && likes.size() > 0)
		{
			// remember the change number of the latest like
			ValvobexPreferences.instance.userInfo.lastSeenLikesChangeNumber = likes.get(0).changeNumber;
			
			fUpdated = true;
		}
		
		if (fUpdated)
		{
			ValvobexPreferences.instance.write();
		}
		
		updateNewFeedNumber();
	}
	
	/**
	 * Retry to get the feed after some milliseconds
	 * 
	 * @param milliseconds The time delay for the retry
	 */
	private void retry(int milliseconds)
	{
		// Posts a delayed getFeed(false) on the Handler. Once items exist, that call only notifies
		// observers rather than fetching again.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				getFeed(false); 
			}
		}, milliseconds);	
	}
	
	/**
	 * Returns the list with the items
	 * 
	 * @return The list with the items
	 */
	public List<ValvobexFeedItem> getItems()
	{
		// Returns the live list, not a copy. It is null until the first fetch result or merge, and
		// this class changes it while holding its lock.
		return items;
	}

	/**
	 * Simple function that triggers the getting of the messages
	 * It should be safe to call this several times, if there is no need to get a new data then don't get it
	 */
	public void getDataIfNecessary()
	{
		// Goes through the shared instance rather than this one, and fetches only while no items
		// exist.
		instance.getFeed(false);
	}
}
