/*
 * Wraps a like object as a feed row and chooses which stored set holds its liked flag according to
 * the object's type.
 */
package com.valvobex.features.feed;

import com.valvobex.ValvobexLikeButton;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserInfo;

/**
 * A feed row for a like object. The like state is read from the same local store that
 * ValvobexFeedAdapter writes for the object's type.
 */
public class ValvobexLikeObjectItem extends ValvobexFeedItem {
	public ValvobexLikeObject object;

	public ValvobexLikeObjectItem(ValvobexLikeObject object) {
		this.object = object;
		time = object.time;
		numLikes = object.numLikes;
		
		ValvobexUserInfo userInfo = ValvobexPreferences.instance.userInfo;
		if (object.type == ValvobexLikeButton.ValvobexLikeObjectType.POST) {
			localIsLike = userInfo.getFeedLiked(object.feedMessage);
		}
		else if (object.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC) {
			localIsLike = userInfo.getTopicLiked(object.topic);
		}
		else if (object.type == ValvobexLikeButton.ValvobexLikeObjectType.COMMENT) {
			// A comment counts as liked only when its topic is present and has at least one
			// comment; the first comment is the one checked, and a missing topic or an empty list
			// gives false.
			localIsLike = object.topic != null && object.topic.comments.size() > 0
					&& userInfo.getTopicCommentLiked(object.topic.id, object.topic.comments.get(0));
		}
		else {
			// Any other type falls back to the liked-items set, looked up by the object itself.
			localIsLike = userInfo.getItemLiked(object);
		}
	}
}
