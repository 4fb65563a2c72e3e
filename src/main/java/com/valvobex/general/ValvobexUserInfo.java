package com.valvobex.general;

import android.content.Context;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.utils.ValvobexLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValvobexUserInfo {
	private static final String DELETED_CHATS_FILE_NAME = "deletedChatsMap.dat";
	private static final String USER_MESSAGES_MAP_FILE_NAME = "userMessagesMap.dat";
	private static final String LIKED_FEEDS_SET_FILE_NAME = "likedFeedsSet.dat";
	private static final String LIKED_ITEMS_SET_FILE_NAME = "likedItemsSet.dat";
	private static final String LIKED_TOPICS_SET_FILE_NAME = "likedTopicsSet.dat";
	private static final String LIKED_TOPIC_COMMENTS_SET_FILE_NAME = "likedTopicCommentsSet.dat";
	
	public String appId;
	public String userId;
	public String deviceId;
	
	public int messagesChangeNumber = 0, topicsChangeNumber = 0, feedChangeNumber = 0, 
			likesChangeNumber = 0, lastSeenFeedChangeNumber = 0, lastSeenLikesChangeNumber = 0;
	
	public String twitterAuthToken, twitterAuthSecret;
	public String facebookAuthToken;
	public long facebookAuthExpires;
	public String facebookFirstName, facebookLastName, facebookPhotoUrl, facebookGender, facebookLocation;
	public String twitterDisplayName, twitterPhotoUrl, twitterLocation;
	public String emailDisplayName, emailPhotoUrl;
	public long twitterId;
	public long facebookId;
	public int useNetwork;
	public boolean displayNewMessage;
	public boolean playQuizOnMute;
	
	private Map<ValvobexUserIdentifier, Integer> deletedChatsMap = new HashMap<ValvobexUserIdentifier, Integer>();
	private Map<ValvobexUserIdentifier, Integer> newMessagesMap = new HashMap<ValvobexUserIdentifier, Integer>();
	
	private Set<ValvobexFeedIdentifier> likedFeeds = new HashSet<ValvobexFeedIdentifier>();
	private Set<ValvobexLikeItemIdentifier> likedItems = new HashSet<ValvobexLikeItemIdentifier>();
	private Set<ValvobexTopicIdentifier> likedTopics = new HashSet<ValvobexTopicIdentifier>();
	private Set<ValvobexTopicCommentIdentifier> likedTopicComments = new HashSet<ValvobexTopicCommentIdentifier>();

	private Context context;
	
	public ValvobexUserInfo(Context context) {
		this.context = context;
	}
	
	public void writeDeletedChatsMap() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(this.context.openFileOutput(DELETED_CHATS_FILE_NAME, Context.MODE_PRIVATE));
			synchronized (deletedChatsMap) {
				oos.writeObject(this.deletedChatsMap);
			}
			oos.flush();
			oos.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeNewMessagesMap() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(USER_MESSAGES_MAP_FILE_NAME, Context.MODE_PRIVATE));
			synchronized (newMessagesMap) {
				oos.writeObject(newMessagesMap);
			}
			oos.flush();
			oos.close();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeLikedFeedsSet() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(LIKED_FEEDS_SET_FILE_NAME, Context.MODE_PRIVATE));
			synchronized (likedFeeds) {
				oos.writeObject(likedFeeds);
			}
			oos.flush();
			oos.close();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	public void writeLikedItemsSet() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(LIKED_ITEMS_SET_FILE_NAME, Context.MODE_PRIVATE));
			synchronized (likedItems) {
				oos.writeObject(likedItems);
			}
			oos.flush();
			oos.close();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeLikedTopicsSet() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(LIKED_TOPICS_SET_FILE_NAME, Context.MODE_PRIVATE));
			synchronized (likedTopics) {
				oos.writeObject(likedTopics);
			}
			oos.flush();
			oos.close();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeLikedTopicCommentsSet() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(LIKED_TOPIC_COMMENTS_SET_FILE_NAME, Context.MODE_PRIVATE));
			synchronized (likedTopicComments) {
				oos.writeObject(likedTopicComments);
			}
			oos.flush();
			oos.close();
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readNewMessagesMap() {
		try {
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(USER_MESSAGES_MAP_FILE_NAME));
			newMessagesMap = (Map<ValvobexUserIdentifier, Integer>) ois.readObject();
			ois.close();
		}
		catch (StreamCorruptedException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readDeletedChatsMap() {
		try {
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(DELETED_CHATS_FILE_NAME));
			deletedChatsMap = (Map<ValvobexUserIdentifier, Integer>) ois.readObject();
			ois.close();
		}
		catch (StreamCorruptedException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readLikedFeedsSet() {
		try {
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(LIKED_FEEDS_SET_FILE_NAME));
			likedFeeds = (Set<ValvobexFeedIdentifier>) ois.readObject();
			ois.close();
		}
		catch (StreamCorruptedException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readLikedItemsSet() {
		try {
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(LIKED_ITEMS_SET_FILE_NAME));
			try {
				likedItems = (Set<ValvobexLikeItemIdentifier>) ois.readObject();
			}
			catch(Throwable t) {
				ValvobexLogger.e("Cannot read likedItems", t);
			}
			ois.close();
		}
		catch (StreamCorruptedException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readLikedTopicsSet() {
		try {
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(LIKED_TOPICS_SET_FILE_NAME));
			try {
				likedTopics = (Set<ValvobexTopicIdentifier>) ois.readObject();
			}
			catch(Throwable t) {
				ValvobexLogger.e("Cannot read likedTopics", t);
			}
			ois.close();
		}
		catch (StreamCorruptedException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readLikedTopicCommentsSet() {
		try {
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(LIKED_TOPIC_COMMENTS_SET_FILE_NAME));
			try {
				likedTopicComments = (Set<ValvobexTopicCommentIdentifier>) ois.readObject();
			}
			catch(Throwable t) {
				ValvobexLogger.e("Cannot read likedTopicComments", t);
			}
			ois.close();
		}
		catch (StreamCorruptedException e) {
			e.printStackTrace();
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean getFeedLiked(ValvobexFeedMessage item) {
		if (item == null || item.senderIdentifier == null || item.originalId == 0) {
			return false;
		}
		ValvobexFeedIdentifier feedItem = getFeedIdentifier(item);
		synchronized(likedFeeds) {
			if (this.likedFeeds.contains(feedItem)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean getObjectLiked(String objectId) {
		if (objectId == null || objectId.equals("")) {
			return false;
		}
		ValvobexLikeItemIdentifier likeItem = getLikeItemIdentifier(objectId);
		synchronized(likedItems) {
			if (this.likedItems.contains(likeItem)) {
				return true;
			}
		}
		return false;
	}
	
	public void setObjectLiked(String objectId, boolean value) {
		if (objectId == null || objectId.equals("")) {
			return;
		}
		ValvobexLikeItemIdentifier likeItem = getLikeItemIdentifier(objectId);
		synchronized(likedItems) {
			if (value) {
				this.likedItems.add(likeItem);
			} 
			else {
				this.likedItems.remove(likeItem);
			}
		}
		writeLikedItemsSet();
	}
	
	public boolean getItemLiked(ValvobexLikeObject item) {
		if (item == null || item.data == null) {
			return false;
		}
		ValvobexLikeItemIdentifier likeItem = getLikeItemIdentifier(item);
		synchronized(likedItems) {
			if (this.likedItems.contains(likeItem)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean getTopicLiked(ValvobexTopic topic) {
		if (topic == null) {
			return false;
		}
		ValvobexTopicIdentifier topicItem = getTopicIdentifier(topic);
		synchronized(likedTopics) {
			if (this.likedTopics.contains(topicItem)) {
				return true;
			}
		}
		return false;
	}

	public boolean getTopicCommentLiked(int topicId, ValvobexTopic.Comment comment) {
		if (comment == null) {
			return false;
		}
		ValvobexTopicCommentIdentifier commentItem = getTopicCommentIdentifier(topicId, comment);
		synchronized(likedTopicComments) {
			if (this.likedTopicComments.contains(commentItem)) {
				return true;
			}
		}
		return false;
	}
	
	public void setTopicLiked(ValvobexTopic topic, boolean value) {
		ValvobexTopicIdentifier topicItem = getTopicIdentifier(topic);
		synchronized (likedTopics) {
			if (value) {
				this.likedTopics.add(topicItem);
			} 
			else {
				this.likedTopics.remove(topicItem);
			}
		}
		writeLikedTopicsSet();
	}
	
	public void setTopicCommentLiked(int topicId, ValvobexTopic.Comment comment, boolean value) {
		ValvobexTopicCommentIdentifier commentItem = getTopicCommentIdentifier(topicId, comment);
		synchronized (likedTopicComments) {
			if (value) {
				this.likedTopicComments.add(commentItem);
			} 
			else {
				this.likedTopicComments.remove(commentItem);
			}
		}
		writeLikedTopicCommentsSet();
	}
	
	public void setFeedLiked(ValvobexFeedMessage item, boolean value) {
		if (item == null || item.senderIdentifier == null || item.originalId == 0) {
			return;
		}
		ValvobexFeedIdentifier feedItem = getFeedIdentifier(item);
		synchronized (likedFeeds) {
			if (value) {
				this.likedFeeds.add(feedItem);
			} 
			else {
				this.likedFeeds.remove(feedItem);
			}
		}
		writeLikedFeedsSet();
	}
	
	public void setItemLiked(ValvobexLikeObject item, boolean value) {
		if (item == null || item.data == null) {
			return;
		}
		ValvobexLikeItemIdentifier likeItem = getLikeItemIdentifier(item);
		synchronized (likedItems) {
			if (value) {
				this.likedItems.add(likeItem);
			} 
			else {
				this.likedItems.remove(likeItem);
			}
		}
		writeLikedItemsSet();
	}
	
	private ValvobexFeedIdentifier getFeedIdentifier(ValvobexFeedMessage item) {
		ValvobexFeedIdentifier feedItem = new ValvobexFeedIdentifier();
		feedItem.appId = item.senderIdentifier.appId;
		feedItem.feedId = item.originalId;
		return feedItem;
	}
	
	private ValvobexLikeItemIdentifier getLikeItemIdentifier(ValvobexLikeObject item) {
		ValvobexLikeItemIdentifier likeItem = new ValvobexLikeItemIdentifier();
		likeItem.appId = item.appId;
		likeItem.itemId = item.data;
		return likeItem;
	}
	
	private ValvobexTopicIdentifier getTopicIdentifier(ValvobexTopic topic) {
		ValvobexTopicIdentifier topicItem = new ValvobexTopicIdentifier();
		if (topic.user == null) {
			return null;
		}
		topicItem.appId = topic.user.appId;
		topicItem.topicId = topic.id;
		return topicItem;
	}

	private ValvobexTopicCommentIdentifier getTopicCommentIdentifier(int topicId,
			ValvobexTopic.Comment comment) {
		ValvobexTopicCommentIdentifier commentItem = new ValvobexTopicCommentIdentifier();
		if (comment.user == null) {
			return null;
		}
		commentItem.appId = comment.user.appId;
		commentItem.topicId = topicId;
		commentItem.commentId = comment.id;
		return commentItem;
	}
	
	private ValvobexLikeItemIdentifier getLikeItemIdentifier(String objectId) {
		ValvobexLikeItemIdentifier likeItem = new ValvobexLikeItemIdentifier();
		likeItem.appId = ValvobexPreferences.appId;
		likeItem.itemId = objectId;
		return likeItem;
	}
	
	public void resetNewMessagesMap() {
		synchronized(newMessagesMap) {
			newMessagesMap.clear();
		}
		writeNewMessagesMap();
	}
	
	public void setChatViewed(ValvobexChat chat) {
		synchronized (newMessagesMap) {		
			// reset the new message count of this chat to 0
			newMessagesMap.put(chat.userIdentifier, 0);
		}
		writeNewMessagesMap();
	}
	
	public void setChatViewed(ValvobexMessage message) {
		synchronized (newMessagesMap) {		
			// reset the new message count of the sender's chat to 0
			newMessagesMap.put(message.senderIdentifier, 0);
		}
		writeNewMessagesMap();
	}
	
	public void setChatDeleted(ValvobexChat chat) {
		synchronized (deletedChatsMap) {
			this.deletedChatsMap.put(chat.userIdentifier, chat.messages.get(0).messageId);
		}
		writeDeletedChatsMap();
	}
	
	public boolean hasNewMessages(ValvobexChat chat) {
		boolean hasNewMessages = false;
		synchronized (newMessagesMap) {
			Integer val = this.newMessagesMap.get(chat.userIdentifier);
			if (val != null && val != 0) {
				hasNewMessages = true;
			}
		}
		return hasNewMessages;
	}
	
	public int getNumberOfNewMessages(ValvobexChat chat) {
		Integer val = 0;
		synchronized (newMessagesMap) {
			val = this.newMessagesMap.get(chat.userIdentifier);
			if (val == null || val == 0) {
				val = 0;
			}
		}
		return val;
	}
	
	public void addNewMessage(ValvobexChat chat) {
		synchronized (newMessagesMap) {
			Integer numberOfUnreadMessage = newMessagesMap.get(chat.userIdentifier);
			if (numberOfUnreadMessage == null) {
				numberOfUnreadMessage = 0;
			}
			numberOfUnreadMessage++;
			newMessagesMap.put(chat.userIdentifier, numberOfUnreadMessage);			
		}
	}
	
	public boolean isChatDeleted(ValvobexChat chat) {
		synchronized (deletedChatsMap) {
			if (this.deletedChatsMap.containsKey(chat.userIdentifier) &&
					chat.messages.get(0).messageId == this.deletedChatsMap.get(chat.userIdentifier)) {
				return true;
			}
		}
		return false;		
	}
}
