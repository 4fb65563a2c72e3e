/*
 * Holds a friend from a social network. Identity is by network id, so the same friend found twice
 * is kept once in a set.
 */
package com.valvobex.api;

/*
 * This is a wrapper to represent a Facebook or Twitter friend
 */
public class ValvobexSocialNetworkUser
{
	public long userId;								// the id at the social network
	public String firstName;
	public String lastName;
	public String screenName;						// Twitter only
	public String photoUrl; 						// URL to an image

	/**
	 * Same Twitter rule as ValvobexUser.getPhotoUrl: "_normal" images are switched to "_bigger".
	 */
	public String getPhotoUrl()
	{
		// Example: a twimg URL ending "_normal.jpg" becomes "_bigger.jpg", while other hosts and
		// null pass through unchanged.
		if (photoUrl != null && photoUrl.contains("twimg"))
			return photoUrl.replace("_normal", "_bigger");
		return photoUrl;
	}

	/**
	 * Identity is the social network id only, so a friend found twice is kept once.
	 */
	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits as Long.hashCode does, so equal ids always hash
		// equally.
		return (int) (userId ^ (userId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return userId == ((ValvobexSocialNetworkUser) obj).userId;
	}
}
