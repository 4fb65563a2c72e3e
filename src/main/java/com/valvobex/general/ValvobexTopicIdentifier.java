/*
 * Value type naming one topic of one app, compared and hashed on appId and topicId.
 */
package com.valvobex.general;

import java.io.Serializable;

/**
 * A liked topic: the topic owner's appId and the topic id. Kept in a HashSet that is saved to
 * and read back from likedTopicsSet.dat, so equality is by value.
 */
public class ValvobexTopicIdentifier implements Serializable {
	/**
	 * Keep this value unchanged so that the stored set still deserializes.
	 */
	private static final long serialVersionUID = 2618830471205563917L;

	public String appId;
	public int topicId;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: appId null and topicId 5 give 31 * (31 * 1 + 0) + 5 = 966.
		result = prime * result + ((appId == null) ? 0 : appId.hashCode());
		result = prime * result + topicId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ValvobexTopicIdentifier other = (ValvobexTopicIdentifier) obj;
		// Two null appIds match, the same rule hashCode follows by counting null as 0.
		return topicId == other.topicId
				&& (appId == null ? other.appId == null : appId.equals(other.appId));
	}
}
