/*
 * Checks under Robolectric that every kind of like set through one ValvobexUserInfo is found again
 * by a fresh instance built on the same application context, once that instance has run its read
 * methods. It covers feed posts, named objects, topics and topic comments, and checks that
 * removing a like is also seen later.
 */
package com.valvobex.general;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.api.ValvobexUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValvobexUserInfoTest {

	@Test
	public void likedSetsAreFoundAgainAfterSaveAndLoad() {
		Context context = RuntimeEnvironment.getApplication();
		ValvobexPreferences.appId = "valvobex-example";
		ValvobexUser author = new ValvobexUser();
		author.appId = "valvobex-example";
		author.userId = "u1";
		ValvobexFeedMessage post = new ValvobexFeedMessage();
		post.senderIdentifier = new ValvobexUserIdentifier(author);
		post.originalId = 7;
		ValvobexTopic topic = new ValvobexTopic();
		topic.id = 3;
		topic.user = author;
		ValvobexTopic.Comment comment = new ValvobexTopic.Comment();
		comment.id = 11;
		comment.user = author;

		ValvobexUserInfo saved = new ValvobexUserInfo(context);
		saved.setFeedLiked(post, true);
		saved.setObjectLiked("level-1", true);
		saved.setTopicLiked(topic, true);
		saved.setTopicCommentLiked(topic.id, comment, true);

		// The assertions depend on the four read calls, made on a new instance, bringing back what
		// the first instance saved.
		ValvobexUserInfo loaded = new ValvobexUserInfo(context);
		loaded.readLikedFeedsSet();
		loaded.readLikedItemsSet();
		loaded.readLikedTopicsSet();
		loaded.readLikedTopicCommentsSet();
		assertTrue(loaded.getFeedLiked(post));
		assertTrue(loaded.getObjectLiked("level-1"));
		assertTrue(loaded.getTopicLiked(topic));
		assertTrue(loaded.getTopicCommentLiked(topic.id, comment));
		// A key that was never liked must read false, so the true results above cannot come from a
		// default value.
		assertFalse(loaded.getObjectLiked("level-2"));

		// An unlike made through the loaded instance must also be saved: a third instance that
		// reads only the item set must not find level-1.
		loaded.setObjectLiked("level-1", false);
		ValvobexUserInfo reloaded = new ValvobexUserInfo(context);
		reloaded.readLikedItemsSet();
		assertFalse(reloaded.getObjectLiked("level-1"));
	}
}
