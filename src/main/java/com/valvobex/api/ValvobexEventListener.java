/*
 * Base class of no-op callbacks through which server answers are delivered. A request reports its
 * result through one of these methods. A subclass overrides only what its request produces. An
 * answer whose method is not overridden is dropped without any sign.
 */
package com.valvobex.api;

import java.util.Date;
import java.util.List;

/**
 * Callbacks of the server calls made by ValvobexProtocolWrapper and of the social agents. Each
 * request calls the one callback that fits its answer, or onError. Callbacks run on the fetcher
 * thread. Every method is an empty default, so a caller overrides only the ones it needs.
 */
public class ValvobexEventListener {

	/**
	 * The server answered with an error, or the request failed; error may be null.
	 */
	public void onError(String error) {
	}

	/**
	 * A request with no data in its answer succeeded.
	 */
	public void onDone() {
	}

	/**
	 * The network failed and the request is being retried.
	 */
	public void onNetworkWarning() {
	}

	/**
	 * userId is the id the server assigned to the newly created user.
	 */
	public void onUserCreated(String userId) {
	}

	/**
	 * deviceId is the id the server assigned to this device.
	 */
	public void onDeviceCreated(String deviceId) {
	}

	/**
	 * An uploaded image is served at url.
	 */
	public void gotUrl(String url) {
	}

	public void gotId(int id) {
	}

	/**
	 * data is null when the stored application data is still current.
	 */
	public void gotApplicationData(ValvobexApplicationData data) {
	}

	/**
	 * serverTime may be null.
	 */
	public void gotUser(ValvobexUser user, Date serverTime) {
	}

	public void gotUsers(List<ValvobexUser> users) {
	}

	public void gotSocialNetworkUsers(List<ValvobexSocialNetworkUser> users) {
	}

	public void gotFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likes) {
	}

	public void gotOneFeed(ValvobexFeedMessage message) {
	}

	public void gotLikes(ValvobexLikeObject likeObject) {
	}

	/**
	 * Carries a topic id together with its comment count.
	 */
	public void gotChatroomData(int topicId, int nComments) {
	}

	/**
	 * changeNumber comes with the topics list, as the change numbers do in gotUpdate.
	 */
	public void gotTopics(int changeNumber, List<ValvobexTopic> topics) {
	}

	/**
	 * ads is null when the answer has no ad placements.
	 */
	public void gotTopic(ValvobexTopic topic, List<ValvobexAdPlacement> ads) {
	}

	public void gotChats(List<ValvobexChat> chats) {
	}

	public void gotChat(ValvobexChat chat) {
	}

	/**
	 * Each entry carries its own 1-based position, so ranks can be shown as given rather than by
	 * list index.
	 */
	public void gotScores(List<ValvobexScore> topScores, List<ValvobexScore> userArea) {
	}

	public void gotAppAds(List<ValvobexAppAd> appAds) {
	}

	/**
	 * unlockAllQuizzesCoins is an Integer, not an int, so an override must allow for null.
	 */
	public void gotQuizzes(List<ValvobexQuiz> quizzes, Integer unlockAllQuizzesCoins) {
	}

	public void gotQuiz(ValvobexQuiz quiz) {
	}

	public void gotStickerPacks(List<ValvobexStickerPack> stickerPacks) {
	}

	public void gotStickerPack(ValvobexStickerPack stickerPack) {
	}

	/**
	 * The answer of the background update. A change number of -1 means that part brought nothing
	 * new.
	 */
	public void gotUpdate(List<ValvobexMessage> messages, int messagesChangeNumber,
			List<ValvobexFeedMessage> feedMessages, int feedChangeNumber,
			List<ValvobexLikeObject> likes, int likesChangeNumber,
			List<ValvobexTopic> topics, int topicsChangeNumber,
			ValvobexTopic topic, int topicChangeNumber,
			Integer nFollowers, Integer coins, Float score) {
	}
}
