/*
 * Identifies a liked feed post by the sender's app id and the post id. Equality is by value, so
 * the set read back from disk still finds an entry that was stored earlier.
 */
package com.valvobex.general;

import java.io.Serializable;

/**
 * A liked feed post: the sender's appId and the post's original id. Kept in a HashSet that is
 * saved to and read back from likedFeedsSet.dat, so equality is by value.
 */
public class ValvobexFeedIdentifier implements Serializable {
	/**
	 * Keep this value unchanged so that the stored set still deserializes.
	 */
	private static final long serialVersionUID = -3361094772871130164L;

	public String appId;
	public int feedId;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null appId adds 0, which agrees with equals treating two null appIds as equal.
		result = prime * result + ((appId == null) ? 0 : appId.hashCode());
		result = prime * result + feedId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ValvobexFeedIdentifier other = (ValvobexFeedIdentifier) obj;
		// Both fields must match; feedId is compared first because the int check is cheap.
		return feedId == other.feedId
				&& (appId == null ? other.appId == null : appId.equals(other.appId));
	}
}
