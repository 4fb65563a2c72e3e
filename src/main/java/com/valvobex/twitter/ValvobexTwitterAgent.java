/*
 * Holds one shared Twitter client and the sign-in state for it, and lists the accounts the
 * signed-in user follows. The consumer key and secret come from properties at construction or from
 * setCredentials. authenticate restores a stored access token, while getRequestToken followed by
 * saveUserDetails obtains and stores a new one; signOut and cancelAuth clear it. getFriends and
 * getAppFriends page through friend IDs on worker threads, using the one offset field as the
 * cursor and requesting each next page from the previous page's callback. invite and share build
 * text from application data and hand it to the system share chooser.
 */
package com.valvobex.twitter;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class ValvobexTwitterAgent 
{
	public static interface ValvobexTwitterAgentListener
	{
		public void onUserDetailsSaved();
	}

	/**
	 * Built when the class loads, so ValvobexProperties must already be populated.
	 */
	public static ValvobexTwitterAgent instance = new ValvobexTwitterAgent();

	/**
	 * Users returned by the Valvobex server; getAppFriends reuses them while appUsersId equals
	 * lastSavedId and the list is non-empty, and signOut clears them.
	 */
	public List<ValvobexUser> appUsers = new ArrayList<ValvobexUser>();

	/**
	 * getRequestToken replaces this with a fresh client, so a reference held elsewhere can go
	 * stale.
	 */
	public Twitter twitter;

	public RequestToken requestToken=null;

	/**
	 * Cursor of the next friend-ID page, used by both listing paths; 0 means the first page and,
	 * once returned by Twitter, that no pages remain.
	 */
	private int offset = 0;
	
	/**
	 * Mirrors allUsers: the set answers membership checks, and the list keeps insertion order for
	 * sorting and delivery.
	 */
	public Set<ValvobexSocialNetworkUser> allUsersSet = new HashSet<ValvobexSocialNetworkUser>();
	
	public List<ValvobexSocialNetworkUser> allUsers = new ArrayList<ValvobexSocialNetworkUser>();
	
	/**
	 * Twitter user ID of the current access token, and 0 until authenticate or saveUserDetails
	 * sets it; it also keys the appUsers cache.
	 */
	private long lastSavedId;

	/**
	 * Account for which appUsers was last filled.
	 */
	protected long appUsersId;

	/**
	 * When the constructor has already set a consumer, setCredentials only updates the fields,
	 * which take effect at the next getRequestToken.
	 */
	private boolean oAuthSet = false;

	private User twitterUser;
	
	private String twitterAppToken;
	
	private String twitterAppSecret;

	public ValvobexTwitterAgent()
	{
		twitter = new TwitterFactory().getInstance();
		twitterAppToken = (String) ValvobexProperties.instance.properties.get("twitter.app.token");		
		twitterAppSecret = (String) ValvobexProperties.instance.properties.get("twitter.app.secret");
		
		// A missing or empty value is normalised to "" so the equals checks below and in isEnabled
		// cannot throw.
		if (twitterAppToken == null || twitterAppToken.equals(""))
		{
			ValvobexLogger.e("twitter.app.token is still empty, in order to use Twitter, you need to set it on the valvobex.properties file. See the How-To section under Resources in http://developer-portal.example");
			twitterAppToken = "";
		}
		
		if (twitterAppSecret == null || twitterAppSecret.equals(""))
		{
			ValvobexLogger.e("twitter.app.secret is still empty, in order to use Twitter, you need to set it on the valvobex.properties file. See the How-To section under Resources in http://developer-portal.example");
			twitterAppSecret = "";
		}
		
		
		// The consumer is applied only when both values are present.
		if (! twitterAppToken.equals("") && ! twitterAppSecret.equals(""))
		{
			twitter.setOAuthConsumer(twitterAppToken, twitterAppSecret);
			oAuthSet = true;
		}		
	}

	/**
	 * Checks only the token; an empty secret still counts as enabled.
	 */
	public static boolean isEnabled() 
	{
		if (instance.twitterAppToken == null || instance.twitterAppToken.equals(""))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public void setCredentials(String twitterAppToken, String twitterAppSecret)
	{
		this.twitterAppToken = twitterAppToken;
		this.twitterAppSecret = twitterAppSecret;

		if (!oAuthSet)
		{
			twitter.setOAuthConsumer(twitterAppToken, twitterAppSecret);
			oAuthSet = true;
		}
	}

	public boolean authenticate() 
	{
		// Only a local check with no network call: any non-empty stored token counts as signed in,
		// and null or "" count as signed out.
		if (ValvobexPreferences.instance.userInfo.twitterAuthToken != null && !ValvobexPreferences.instance.userInfo.twitterAuthToken.equals(""))
		{
			AccessToken at = new AccessToken(ValvobexPreferences.instance.userInfo.twitterAuthToken, ValvobexPreferences.instance.userInfo.twitterAuthSecret);
			twitter.setOAuthAccessToken(at);
			lastSavedId = at.getUserId();
			
			return true;
		}
		
		return false;
	}
	
	public void doGetUser()
	{
		try 
		{
			// On error the stack trace is printed and twitterUser keeps its previous value, which
			// may be null.
			twitterUser = twitter.showUser(lastSavedId);
		} 
		catch (TwitterException e) 
		{
			e.printStackTrace();
		}
	}
	
	public RequestToken getRequestToken(String callbackUrl) throws TwitterException
	{
		// A fresh client drops any access token set earlier, so the request starts from the
		// consumer credentials alone.
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(twitterAppToken, twitterAppSecret);
		this.requestToken = twitter.getOAuthRequestToken(callbackUrl);
		oAuthSet = true;		
		
		return requestToken;
	}
	
	public void saveUserDetails(boolean replaceDetails, String oauthVerifier, RequestToken reqToken) throws TwitterException
	{
		// Throws before anything is stored if the exchange fails.
		AccessToken at = twitter.getOAuthAccessToken(reqToken, oauthVerifier);				 
		twitter.setOAuthAccessToken(at); 
		
		
		ValvobexPreferences.instance.userInfo.twitterAuthToken = at.getToken();
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = at.getTokenSecret();
		
		// The tokens are persisted before showUser, so a showUser failure still leaves them saved.
		ValvobexPreferences.instance.write();	
		
		lastSavedId = at.getUserId();
		twitterUser = twitter.showUser(lastSavedId);
	}
	
	public User getUser()
	{
		return twitterUser;
	}

	public void cancelAuth() 
	{
		// Uses "" where signOut uses null; authenticate treats both as no token. Unlike signOut,
		// this leaves the client's token and appUsers untouched.
		ValvobexPreferences.instance.userInfo.twitterAuthToken = "";
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = "";
		
		ValvobexPreferences.instance.write();	
	}

	/**
	 * offset is a Twitter cursor. The listener runs on the worker thread. A failed request ends
	 * the paging as an empty last page does.
	 */
	public void getFriendIds(final int offset, final ValvobexTwitterListener listener)
	{
		new Thread(new Runnable()
		{			
			@Override
			public void run() 
			{
				try 
				{
					List<Long> tmpFriendIds = new ArrayList<Long>();									
					
					// Twitter expects -1 as the cursor of the first page
					IDs ids = twitter.getFriendsIDs(offset == 0 ? -1 : offset);
					for (long id : ids.getIDs())
					{
						tmpFriendIds.add(id);
					}
					
					// Twitter returns a next cursor of 0 on the last page, which the callers treat
					// as the end of paging.
					listener.gotFriends((int)ids.getNextCursor(), tmpFriendIds);
				} 
				catch (TwitterException e) 
				{
					e.printStackTrace();
					// A failure is reported as an empty last page.
					listener.gotFriends(0, new ArrayList<Long>());
				}
			}
		}).start();
	}
	

	public void getFriends(final ValvobexEventListener listener)
	{
		// Resets the shared state so the listing starts again from the first page.
		allUsers.clear();
		allUsersSet.clear();
		offset = 0;
		
		internalGetFriends(listener);
	}
	
	public void getAppFriends(final ValvobexEventListener listener)
	{
		// A cache hit calls the listener at once on the caller's thread; otherwise the results
		// arrive from callbacks.
		if (lastSavedId == appUsersId && appUsers.size() > 0)
		{
			listener.gotUsers(appUsers);
		}
		else
		{
			appUsers.clear();
			offset = 0;
			internalGetAppFriends(listener);
		}
	}
	
	/**
	 * Batch sizes per request: Valvobex server up to 200 ids, Twitter lookup up to 100. For
	 * example, 450 ids go out as 200, 200, 50 to Valvobex and 100, 100, 100, 100, 50 to Twitter.
	 */
	protected  static final int VALVOBEX_SERVER_LIMIT = 200;
	protected  static final int TWITTER_SERVER_LIMIT = 100;

	private void internalGetAppFriends(final ValvobexEventListener listener)
	{
		getFriendIds(offset, new ValvobexTwitterListener()
		{	
			@Override
			public void gotFriends(int cursor, List<Long> aFriends) 
			{
				// An empty page, including a failed request, ends the paging and delivers whatever
				// has been gathered so far.
				if (aFriends.size() == 0 )
				{
					appUsersId = lastSavedId;
					listener.gotUsers(appUsers);										
				}
				else
				{
					for (int i = 0; i < aFriends.size(); i += VALVOBEX_SERVER_LIMIT)
					{
						// For example, with 450 ids, i takes the values 0, 200 and 400, and cnt
						// takes 200, 200 and 50.
						int cnt = Math.min(VALVOBEX_SERVER_LIMIT, aFriends.size() - i);

						List<Long> bFriends = aFriends.subList(i, i + cnt);

						String tmpFriendIds = ValvobexUtils.joinStrings(bFriends, ","); 

						// Each batch reply appends its users and passes the whole list so far, so
						// the listener can be called once per batch.
						ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
						{
							@Override
							public void gotUsers(List<ValvobexUser> users) 
							{
								appUsers.addAll(users);								
								appUsersId = lastSavedId;
								listener.gotUsers(appUsers);
							}
						});

						protocolWrapper.getSocialNetworkFriends("twitter", tmpFriendIds);
					}

					// The next page is requested once this page's batches have been issued; a
					// final cursor of 0 triggers no extra listener call.
					ValvobexTwitterAgent.this.offset = cursor;

					if (cursor != 0)
					{
						internalGetAppFriends(listener);
					}
				}
			}		
		});
	}
	
	private void internalGetFriends(final ValvobexEventListener listener)
	{		
		getFriendIds(offset, new ValvobexTwitterListener()
		{	
			@Override
			public void gotFriends(int cursor, List<Long> aFriends) 
			{
				if (aFriends.size() == 0)
				{
					sortFriends();
					listener.gotSocialNetworkUsers(allUsers);										
				}
				else
				{
					try
					{
						// Runs on the getFriendIds worker thread, so these blocking lookups of up
						// to 100 ids each stay off the UI thread; for example, 250 ids become 100,
						// 100 and 50.
						for (int i = 0; i < aFriends.size(); i += TWITTER_SERVER_LIMIT)
						{					
							int cnt = Math.min(TWITTER_SERVER_LIMIT, aFriends.size() - i);

							List<Long> bFriends = aFriends.subList(i, i + cnt);							

							long[] bFriendsLong = new long[bFriends.size()];
							int j = 0;
							for (long id : bFriends)
							{
								bFriendsLong[j++] = id;
							}

							ResponseList<User> users = twitter.lookupUsers(bFriendsLong);

							for (User user : users) 
							{
								ValvobexSocialNetworkUser valvobexSocialNetworkUser = new ValvobexSocialNetworkUser();
								valvobexSocialNetworkUser.firstName = user.getName();
								valvobexSocialNetworkUser.screenName = user.getScreenName();
								valvobexSocialNetworkUser.userId = user.getId();
								valvobexSocialNetworkUser.photoUrl = user.getProfileImageURL().toString();

								// Deduplication relies on equals/hashCode of
								// ValvobexSocialNetworkUser.
								if (! allUsersSet.contains(valvobexSocialNetworkUser))
								{
									allUsers.add(valvobexSocialNetworkUser);
									allUsersSet.add(valvobexSocialNetworkUser);
								}						
							}		
						}

						// Each further page starts a new worker thread through getFriendIds.
						offset = cursor;

						if (cursor != 0)
						{
							internalGetFriends(listener);
						}
						else
						{
							// Sorting happens once, when the end of paging is reached.
							sortFriends();								
							listener.gotSocialNetworkUsers(allUsers);
						}
					} 
					catch (TwitterException e) 
					{
						// On failure the listener gets the friends found so far.
						e.printStackTrace();
						sortFriends();
						listener.gotSocialNetworkUsers(allUsers);
					}					
				}
			}		
		});
	}

	/**
	 * Returns 0 until authenticate or saveUserDetails has run.
	 */
	public Long getId() 
	{
		return lastSavedId;
	}

	public void signOut() 
	{
		// Unlike cancelAuth, this also clears the client's access token and the appUsers cache.
		twitter.setOAuthAccessToken(null);
		ValvobexPreferences.instance.userInfo.twitterAuthToken = null;
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = null;
		
		ValvobexPreferences.instance.write();
		
		appUsers.clear();
	}
	
	private void sortFriends()
	{
		Collections.sort(allUsers, new Comparator<ValvobexSocialNetworkUser>() 
		{
			public int compare(ValvobexSocialNetworkUser o1, ValvobexSocialNetworkUser o2) 
			{
				// String.compareTo is case-sensitive, so names starting in uppercase sort before
				// those in lowercase.
				return o1.firstName.compareTo(o2.firstName);
		   }
		});
	}
	
	public void invite(Activity activity, String screenName)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		String finalString = getPublishString();

		// The text mentions the invitee first, for example "@name Play L via @app".
		intent.putExtra(Intent.EXTRA_TEXT, "@" + screenName + " " + finalString);

		activity.startActivity(Intent.createChooser(intent, "Invite"));
	}	
	
	private String getPublishString()
	{
		// For example, desc "Play", link "L" and account "app" give "Play L via @app"; a missing
		// desc and link leave the separating space with only the account suffix.
		String desc = ValvobexPreferences.instance.applicationData.twitterInviteDescription;
		if (desc == null)
			desc = "";
		
		String link = ValvobexPreferences.instance.applicationData.twitterInviteLink;
		if (link == null)
			link = "";
		
		String account = " via @" + ValvobexPreferences.instance.applicationData.twitterAppAccount;
		if (ValvobexPreferences.instance.applicationData.twitterAppAccount == null || ValvobexPreferences.instance.applicationData.twitterAppAccount.equals(""))
			account = "";
		
		String finalString = desc + " " + link + account;
		
		return finalString;
	}
	
	public void share(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		String publishString = getPublishString();

		// The same text as invite, with no @mention.
		intent.putExtra(Intent.EXTRA_TEXT, publishString);
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}
}
