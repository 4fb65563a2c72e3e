/*
 * Value type naming one comment under one topic of one app. hashCode and equals cover all three
 * fields, so an instance read back from disk matches one built fresh.
 */
package com.valvobex.general;

import java.io.Serializable;

/**
 * A liked topic comment: the commenter's appId, the topic id and the comment id. Kept in a
 * HashSet that is saved to and read back from likedTopicCommentsSet.dat, so equality is by value.
 */
public class ValvobexTopicCommentIdentifier implements Serializable {
	/**
	 * Keep this value unchanged so that the stored set still deserializes.
	 */
	private static final long serialVersionUID = -5824713360926184453L;

	public String appId;
	public int topicId;
	public int commentId;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null appId counts as 0, which agrees with equals, where two null appIds are equal.
		result = prime * result + ((appId == null) ? 0 : appId.hashCode());
		result = prime * result + topicId;
		result = prime * result + commentId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass is used rather than instanceof, so an instance of a subclass never equals this
		// one.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ValvobexTopicCommentIdentifier other = (ValvobexTopicCommentIdentifier) obj;
		return topicId == other.topicId && commentId == other.commentId
				&& (appId == null ? other.appId == null : appId.equals(other.appId));
	}
}
