/*
 * Wraps a feed message as a feed row: it copies the time and like count and takes the liked flag
 * from the user's stored likes.
 */
package com.valvobex.features.feed;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.general.ValvobexPreferences;

/**
 * A feed row for a feed message. The like state comes from the likes this user stored locally.
 */
public class ValvobexFeedMessageItem extends ValvobexFeedItem {
	public ValvobexFeedMessage message;

	public ValvobexFeedMessageItem(ValvobexFeedMessage message) {
		this.message = message;
		time = message.time;
		numLikes = message.numLikes;
		// Needs ValvobexPreferences.read to have run, since userInfo is null before that.
		localIsLike = ValvobexPreferences.instance.userInfo.getFeedLiked(message);
	}
}
