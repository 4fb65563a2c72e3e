/*
 * Identifies a liked object by app id and item id. Equality is by value, so the stored set matches
 * new lookups after it is read back.
 */
package com.valvobex.general;

import java.io.Serializable;

/**
 * A liked object: the appId and the object's string id. Kept in a HashSet that is saved to and
 * read back from likedItemsSet.dat, so equality is by value.
 */
public class ValvobexLikeItemIdentifier implements Serializable {
	/**
	 * Keep this value unchanged so that the stored set still deserializes.
	 */
	private static final long serialVersionUID = 7490152093845271382L;

	public String appId;
	public String itemId;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appId == null) ? 0 : appId.hashCode());
		// Either field may be null and then adds 0. equals treats two nulls as equal, so hashCode
		// and equals stay consistent.
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ValvobexLikeItemIdentifier other = (ValvobexLikeItemIdentifier) obj;
		return (appId == null ? other.appId == null : appId.equals(other.appId))
				&& (itemId == null ? other.itemId == null : itemId.equals(other.itemId));
	}
}
