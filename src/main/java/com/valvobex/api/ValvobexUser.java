/*
 * Serializable user profile whose identity is the pair of appId and userId: equals, hashCode and
 * both isEqualsTo overloads compare only those two fields, treating null as a value, so two
 * objects with different names or photos are still the same user. The other methods derive facts
 * from the profile: anonymity from empty name and photo fields, self from the userId stored in
 * preferences, system or owner status from a userId prefix, and a photo address adjusted for
 * Twitter or Facebook images.
 */
package com.valvobex.api;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;

import java.io.Serializable;
import java.util.List;

/*
 * This is a wrapper to represent a user received from valvobex server
 */ 
public class ValvobexUser implements Serializable
{
	private static final long serialVersionUID = 3949401146132768790L;
	
	public int age;
	public String appId; 								// internal id of the application at the valvobex server
	public String city;
	public String country;
	public String email;
	public String firstName;
	public String gender; 								 
	public String lastName;
	public ValvobexLocation location;
	public String state;
	public String zipcode;
	public Long facebookId;
	public Long twitterId;
	public String userId;
	public String data; 		
	public String photoUrl; 							// URL to an image
	public boolean isReported = false; 						
	public boolean isBlocked = false; 						
	public boolean isFavorite = false; 						
	public String customString1;
	public String customString2;
	public String customString3;
	public Double customFloat1;
	public Double customFloat2;
	public Double customFloat3;
	public float score;
	public int coins;
	public List<Integer> stickerPackIds;
	public int numFollowers;
	public int numFollowing;
	public int numFeeds;

	/**
	 * Hashes only appId and userId, matching equals, with a null field counted as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appId == null) ? 0 : appId.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a plain ValvobexUser.
		if (getClass() != obj.getClass())
			return false;
		ValvobexUser other = (ValvobexUser) obj;
		if (appId == null) {
			if (other.appId != null)
				return false;
		} else if (!appId.equals(other.appId))
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}
	
	/**
	 * Anonymous when first name, last name and photo URL are each null or empty; one non-empty
	 * value among them makes the user non-anonymous.
	 */
	public boolean isAnonymous()
	{
		if ((firstName != null && !firstName.equals("")) || 
				(lastName != null && !lastName.equals("")) || 
				(photoUrl != null && !photoUrl.equals("")))
			return false;
		return true;
	}
	public boolean isMe()
	{
		if (userId !=null && userId.equals(ValvobexPreferences.instance.userInfo.userId))
			return true;
		return false;	
	}
	
	public boolean isSystem()
	{
		// A null userId is never treated as system; otherwise the test is a plain prefix match.
		if (userId == null) return false;
		return userId.startsWith("_OWNER");
	}
	
	/**
	 * A Twitter image URL is switched from the _normal to the _bigger size; otherwise a facebookId
	 * other than 0 and Integer.MAX_VALUE replaces the URL with a 180 by 180 Facebook Graph picture
	 * address; any other URL is returned unchanged.
	 */
	public String getPhotoUrl()
	{
		if (this.photoUrl == null) return null;
		String myPhotoUrl = photoUrl;
		if (photoUrl.contains("twimg"))
		{
			myPhotoUrl =  photoUrl.replace("_normal", "_bigger");
		}
		else if (facebookId != 0L && facebookId != Integer.MAX_VALUE)
		{
			myPhotoUrl = String.format("https://graph.facebook.com/%d/picture?width=180&height=180", facebookId);
		}
		return myPhotoUrl;
	}

	/**
	 * Same as getPhotoUrl except that the Facebook address carries no size parameters.
	 */
	public String getPublicPhotoUrl()
	{
		if (this.photoUrl == null) return null;
		String myPhotoUrl = photoUrl;
		if (photoUrl.contains("twimg"))
		{
			myPhotoUrl =  photoUrl.replace("_normal", "_bigger");
		}
		else if (facebookId != 0L && facebookId != Integer.MAX_VALUE)
		{
			myPhotoUrl = String.format("https://graph.facebook.com/%d/picture", facebookId);
		}
		return myPhotoUrl;
	}

	public boolean isOwner() {
		return userId.startsWith("_OWNER");
	}

	/**
	 * Compares against two raw ids with the same null rules as equals, for callers that hold no
	 * ValvobexUser.
	 */
	public boolean isEqualsTo(String appId2, String userId2) {
		if (appId == null) {
			if (appId2 != null)
				return false;
		} else if (!appId.equals(appId2))
			return false;
		if (userId == null) {
			if (userId2 != null)
				return false;
		} else if (!userId.equals(userId2))
			return false;
		return true;
	}
	
	public boolean isEqualsTo(ValvobexUserIdentifier userIdentifier) {
		return isEqualsTo(userIdentifier.appId, userIdentifier.userId);
	}
}
