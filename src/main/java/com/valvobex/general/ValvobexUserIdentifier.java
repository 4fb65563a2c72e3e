/*
 * Value type pairing an appId with a userId. hashCode and equals both use the two fields and treat
 * null the same way, so an identifier built from a ValvobexUser matches an equal one read back
 * from storage.
 */
package com.valvobex.general;

import com.valvobex.api.ValvobexUser;

import java.io.Serializable;

/**
 * Identifies a user by appId plus userId. It is passed in intent extras, stored inside saved
 * messages and chats, and used as a map key, so equality is by value on the two ids.
 */
public class ValvobexUserIdentifier implements Serializable {
	/**
	 * Keep this value unchanged so that stored chats and maps still deserialize.
	 */
	private static final long serialVersionUID = 5207314528836419151L;

	public String appId;
	public String userId;

	/**
	 * Leaves both ids null; such an identifier equals any other whose two ids are null.
	 */
	public ValvobexUserIdentifier() {
	}

	public ValvobexUserIdentifier(String appId, String userId) {
		this.appId = appId;
		this.userId = userId;
	}

	/**
	 * Copies the user's ids; user must be non-null.
	 */
	public ValvobexUserIdentifier(ValvobexUser user) {
		this(user.appId, user.userId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each null id adds 0, so identifiers that are equal under equals always hash alike.
		result = prime * result + ((appId == null) ? 0 : appId.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	/**
	 * Null-aware match on appId and userId: two nulls match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ValvobexUserIdentifier other = (ValvobexUserIdentifier) obj;
		return (appId == null ? other.appId == null : appId.equals(other.appId))
				&& (userId == null ? other.userId == null : userId.equals(other.userId));
	}
}
