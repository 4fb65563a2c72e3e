/*
 * Builds one HTTP request per server command and turns the JSON reply into model objects for a
 * ValvobexEventListener. Each public request method first checks that the app id and the user or
 * device id in ValvobexPreferences are set. It then records the expected reply shape in the shared
 * type field, builds a query string onto the server address, and starts a ValvobexJsonFetcher with
 * this object as its handler. When the fetcher calls handleResponse, the reply is routed by
 * whatever type holds at that moment, through the parse helpers, to one listener callback;
 * failures go through handleError to onError. type, url and jsonFetcher are single fields, so a
 * second request started on one instance before the first reply arrives changes how that first
 * reply is decoded. Image uploads post a form body to the upload address and use their own inline
 * handlers.
 */
package com.valvobex.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valvobex.ValvobexCommentButton;
import com.valvobex.ValvobexLikeButton;
import com.valvobex.controller.ValvobexController;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexHttpFetcher;
import com.valvobex.utils.ValvobexJsonFetcher;
import com.valvobex.utils.ValvobexJsonResponseHandler;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexPostJsonFetcher;
import com.valvobex.utils.ValvobexUserRepository;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes/decodes server protocol data. Every function that calls one of this
 * class's functions should have a corresponding handler function in
 * ValvobexEventListener.
 */
public class ValvobexProtocolWrapper implements ValvobexJsonResponseHandler {

	/**
	 * Sent to the server under several parameter names: clientVersion in createUser,
	 * protocolVersion in the feed, chat, topic and update requests, v in getApplicationData and
	 * clientV in getUserData. Changing it changes all of them at once.
	 */
	private static final int VALVOBEX_CLIENT_VERSION = 15;

	/**
	 * Chooses the branch of handleResponse that decodes a reply. Several commands share one value.
	 * GET_USERS serves suggestions, nearby users, social friends and both follower lists. GET_ID
	 * serves addStickerPack and setScore. NONE covers every command whose reply is only
	 * acknowledged with onDone. GET_URL is read only by the inline upload handlers, and
	 * handleResponse has no branch for it.
	 */
	private enum ResponseType {
		GET_FEED, CREATE_USER, GET_APPLICATION_DATA, NONE, GET_ONE_FEED, GET_USERS, GET_CHATS, GET_CHAT, UPDATE, GET_USER, GET_LIKES,
		GET_APPS, GET_APPS_1, GET_TOPICS, GET_TOPIC, GET_URL, SIGN_UP_BACK_COMP, GET_QUIZZES, GET_QUIZ, GET_SCORES, GET_ID, GET_CHATROOM_DATA,
		GET_STICKER_PACKS, GET_STICKER_PACK
	};

	/**
	 * sendLogEvent maps these to the server event names adImpressVisible, adImpress and adClick.
	 * Any other value, null included, sends an empty type.
	 */
	public static enum ValvobexLogType {
		VALVOBEX_LOG_TYPE_IMPRESS_VISIBLE, VALVOBEX_LOG_TYPE_IMPRESS, VALVOBEX_LOG_TYPE_CLICK,

	};

	/**
	 * setUserRelation sends BLOCK as b and REPORT as r; a null relation also falls back to b.
	 */
	public static enum ValvobexUserRelation {
		VALVOBEX_USER_RELATION_BLOCK, VALVOBEX_USER_RELATION_REPORT
	}

	/**
	 * Receives at most one callback per decoded reply. It may be null: replies are then dropped
	 * without a trace, and errors are only logged.
	 */
	private ValvobexEventListener listener = null;

	/**
	 * Holds the fetcher of the most recent query-string request. Each new request replaces it; the
	 * upload methods keep their fetchers in local variables and leave this field alone.
	 */
	private ValvobexJsonFetcher jsonFetcher;

	/**
	 * The reply shape expected by the most recent request. It is written before the fetcher starts
	 * and read only when a reply arrives, in handleResponse and in the upload handlers alike, so a
	 * later request on the same instance redirects an earlier reply.
	 */
	private ResponseType type;

	/**
	 * The full address of the most recent query-string request. Building a new one overwrites it;
	 * the upload methods use a local variable of the same name instead.
	 */
	private String url;

	public Object userData;

	/** Each wrapper has its own: a SimpleDateFormat shared by the fetcher threads parses wrong or throws. */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	

	/**
	 * Only stores the listener; nothing is sent until a command method runs.
	 */
	public ValvobexProtocolWrapper(ValvobexEventListener listener) {
		this.listener = listener;
	}


	/**
	 * URL-encodes a value as UTF-8 and passes null through unchanged. A null result, once
	 * concatenated into a url or a body, becomes the four letters null. Every Java platform must
	 * support UTF-8, so the UnsupportedEncodingException catch blocks around these calls are not
	 * expected to run.
	 */
	private static String encodeParameter(String value) throws UnsupportedEncodingException {
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}
	
	
	/**
	 * Asks for the sticker packs available to the current user; the reply goes through the
	 * GET_STICKER_PACKS branch to gotStickerPacks. Like most commands, it only logs and returns
	 * when appId or userId is null or empty, and the listener then gets no callback at all.
	 */
	public void getStickerData() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getStickerData: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_STICKER_PACKS;
		
		// The command name is appended directly to getServerAddress(), and every later parameter
		// begins with an ampersand; all query-string commands here follow this pattern.
		url = ValvobexConstants.getServerAddress() + "getStickerData" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		
		// type and url are both set before the fetcher starts, so the reply, which returns through
		// handleResponse on this instance, is decoded with the type chosen above.
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Adds the given pack to the current user. The reply is read as GET_ID, so it must carry an
	 * integer id, which reaches gotId; a reply without it becomes a JSONException and then
	 * onError.
	 */
	public void addStickerPack(int packId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("addStickerPack: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_ID;
		
		url = ValvobexConstants.getServerAddress() + "addStickerPack" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&packId=" + packId;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Fetches one pack by id. The reply must hold a stickerPack object, which parseStickerPack
	 * turns into the argument of gotStickerPack.
	 */
	public void getStickerPack(int packId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getStickerData: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_STICKER_PACK;
		
		url = ValvobexConstants.getServerAddress() + "getStickerPack" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&packId=" + packId;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}
	
	
	/**
	 * Shares GET_STICKER_PACKS with getStickerData, so the callback alone does not tell the
	 * listener which of the two lists arrived; the caller has to track which request it made.
	 */
	public void getStickerStore() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getStickerStore: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_STICKER_PACKS;
		
		url = ValvobexConstants.getServerAddress() + "getStickerStore" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Logs in with email and password. method=1 marks the email form, in contrast to the numeric
	 * method passed to the social overload. The guard checks the device id rather than the user
	 * id, and the reply then carries userId to onUserCreated through the CREATE_USER branch.
	 */
	public void login(String emailId, String password) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null || ValvobexPreferences.instance.userInfo.deviceId.equals(""))) {
			ValvobexLogger.e("login: appId or userId not set");
			return;
		}
		type = ResponseType.CREATE_USER;
		
		String encodedEmailId = null;
		String encodedPassword = null;
		// Both values are encoded before the url is built. An encoding failure leaves type already
		// set to CREATE_USER but starts no request.
		try {
			encodedEmailId = encodeParameter(emailId);
			encodedPassword = encodeParameter(password);
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("login: cannot encode data" + e);
			return;
		}
		
		url = ValvobexConstants.getServerAddress() + "login&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId + "&method=1&value=" + encodedEmailId;
		// The password goes in the POST body, out of the url that servers and proxies log.
		jsonFetcher = new ValvobexPostJsonFetcher(url, this, ("password=" + encodedPassword).getBytes());
		jsonFetcher.start();
	}

	
	/**
	 * Logs in with a numeric social network id. The caller picks the method number, and the id
	 * needs no encoding because it is a long.
	 */
	public void login(long socialId, int method) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null || ValvobexPreferences.instance.userInfo.deviceId.equals(""))) {
			ValvobexLogger.e("login: appId or userId not set");
			return;
		}
		type = ResponseType.CREATE_USER;
		
		url = ValvobexConstants.getServerAddress() + "login&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId + "&method=" + method + "&value=" + socialId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	
	/**
	 * Needs an existing user id. The NONE reply ends in onDone with no data, and the new password
	 * travels in the body rather than the query string.
	 */
	public void changePassword(String password) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("change password: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		String encodedPassword = null;
		try {
			encodedPassword = encodeParameter(password);
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("change password: cannot encode data" + e);
			return;
		}
		
		url = ValvobexConstants.getServerAddress() + "changePassword&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		// The password goes in the POST body, out of the url that servers and proxies log.
		jsonFetcher = new ValvobexPostJsonFetcher(url, this, ("password=" + encodedPassword).getBytes());
		jsonFetcher.start();
	}


	/**
	 * Sends the facebookId and twitterId held in ValvobexPreferences.instance.user, which must be
	 * non-null here. The SIGN_UP_BACK_COMP branch calls onUserCreated when the reply has userId,
	 * otherwise onDeviceCreated when it has deviceId, and nothing when it has neither.
	 */
	public void signUpBackComp() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("signUpBackComp: appId or userId not set");
			return;
		}
		
		type = ResponseType.SIGN_UP_BACK_COMP;
		
		url = ValvobexConstants.getServerAddress() + "signUpBackComp&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&facebookId="  + 
			ValvobexPreferences.instance.user.facebookId + "&twitterId=" + ValvobexPreferences.instance.user.twitterId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Requests a password reset for an email address. Only appId and deviceId are checked, so this
	 * can run before any user id is stored; the reply only triggers onDone.
	 */
	public void forgotPassword(String email) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null || ValvobexPreferences.instance.userInfo.deviceId.equals(""))) {
			ValvobexLogger.e("forgot password: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		String encodedEmail = null;
		try {
			encodedEmail = encodeParameter(email);
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("forgot password: cannot encode data" + e);
			return;
		}
		
		url = ValvobexConstants.getServerAddress() + "forgotPassword&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId + "&email="  + encodedEmail;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Links a social account to the current user. The two flags travel as 1 or 0, and the profile
	 * fields of user, which must not be null, are added only when set. An encoding failure on any
	 * field abandons the whole request, even though part of the url has already been built.
	 */
	public void connectSocial(long socialId, int method, ValvobexUser user, boolean replaceUserData, boolean overrideOtherUser) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("connectSocial: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "connectSocial&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&method=" + method + "&value=" + socialId +
				"&replaceUserData=" + (replaceUserData ? 1 : 0) + "&overrideOtherUser=" + (overrideOtherUser ? 1 : 0);
		try {
			// Text fields are URL-encoded, while gender is appended exactly as stored.
			if (user.firstName != null)
				url += "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
			if (user.lastName != null)
				url += "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
			if (user.gender != null)
				url += "&gender=" + user.gender;
			if (user.city != null)
				url += "&city=" + URLEncoder.encode(user.city, "UTF-8");
			if (user.state != null)
				url += "&state=" + URLEncoder.encode(user.state, "UTF-8");
			if (user.country != null)
				url += "&country=" + URLEncoder.encode(user.country, "UTF-8");
			if (user.photoUrl != null)
				url += "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("connectSocial: cannot encode data" + e);
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Removes the social link for the given method number; the reply is handled as NONE and ends
	 * in onDone.
	 */
	public void disconnectSocial(int method) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("disconnectSocial: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "disconnectSocial&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&method=" + method;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	
	/**
	 * Keys on deviceId rather than userId, so it can run whether or not a user id is stored.
	 */
	public void signOut() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null || ValvobexPreferences.instance.userInfo.deviceId.equals(""))) {
			ValvobexLogger.e("signOut: appId or deviceId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "signOut&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Registers with email, password and optional profile fields. The reply is read like a login,
	 * as CREATE_USER, and must contain userId for onUserCreated.
	 */
	public void signUp(String emailId, String password, ValvobexUser user) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null || ValvobexPreferences.instance.userInfo.deviceId.equals(""))) {
			ValvobexLogger.e("signUp: appId or userId not set");
			return;
		}

		
		type = ResponseType.CREATE_USER;
		
		String encodedEmailId = null;
		String encodedPassword = null;
		try {
			encodedEmailId = encodeParameter(emailId);
			encodedPassword = encodeParameter(password);
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("signUp: cannot encode data" + e);
			return;
		}
		
		url = ValvobexConstants.getServerAddress() + "signUp&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId + "&method=1&value=" + encodedEmailId;
		// Optional fields follow the same rule as connectSocial: null fields are left out instead
		// of being sent empty.
		try {
			if (user.firstName != null)
				url += "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
			if (user.lastName != null)
				url += "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
			if (user.gender != null)
				url += "&gender=" + user.gender;
			if (user.city != null)
				url += "&city=" + URLEncoder.encode(user.city, "UTF-8");
			if (user.state != null)
				url += "&state=" + URLEncoder.encode(user.state, "UTF-8");
			if (user.country != null)
				url += "&country=" + URLEncoder.encode(user.country, "UTF-8");
			if (user.photoUrl != null)
				url += "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("signUp: cannot encode data" + e);
			return;
		}
		// The password goes in the POST body, out of the url that servers and proxies log.
		jsonFetcher = new ValvobexPostJsonFetcher(url, this, ("password=" + encodedPassword).getBytes());
		jsonFetcher.start();
	}

	
	/**
	 * The social variant of signUp. The social id and method go in the query string and no body is
	 * posted, so a plain ValvobexJsonFetcher does the work.
	 */
	public void signUp(long socialId, int method, ValvobexUser user) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null || ValvobexPreferences.instance.userInfo.deviceId.equals(""))) {
			ValvobexLogger.e("signUp: appId or userId not set");
			return;
		}

		
		type = ResponseType.CREATE_USER;
		
		url = ValvobexConstants.getServerAddress() + "signUp&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId + "&method=" + method + "&value=" + socialId;
		try {
			if (user.firstName != null)
				url += "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
			if (user.lastName != null)
				url += "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
			if (user.gender != null)
				url += "&gender=" + user.gender;
			if (user.city != null)
				url += "&city=" + URLEncoder.encode(user.city, "UTF-8");
			if (user.state != null)
				url += "&state=" + URLEncoder.encode(user.state, "UTF-8");
			if (user.country != null)
				url += "&country=" + URLEncoder.encode(user.country, "UTF-8");
			if (user.photoUrl != null)
				url += "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("signUp: cannot encode data" + e);
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Creates a user when none exists yet, so only appId is checked. The retry count and the last
	 * error are reported on the url: with createUserRetries 2 and lastCreateUserError "timed out",
	 * the url ends in &retry=2&lastError=timed+out. A count of 0 and a null error add neither
	 * parameter.
	 */
	public void createUser(int createUserRetries, String lastCreateUserError) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals(""))) {
			ValvobexLogger.e("createUser: appId not set");
			return;
		}
		
		type = ResponseType.CREATE_USER;
		
		// If the error text cannot be encoded it becomes an empty string, so &lastError= is still
		// sent, with no value, rather than being dropped.
		try {
			if (lastCreateUserError != null)
				lastCreateUserError = URLEncoder.encode(lastCreateUserError, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			lastCreateUserError = "";
		}
		
		url = ValvobexConstants.getServerAddress() + "createUser&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&clientVersion=" + VALVOBEX_CLIENT_VERSION + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0") + 
				(createUserRetries == 0 ? "" : "&retry=" + createUserRetries) + 
				(lastCreateUserError == null ? "" : "&lastError=" + lastCreateUserError);
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		// Set before start(), as in getApplicationData and getUserData, which use the same retry
		// type.
		jsonFetcher.retryType = ValvobexHttpFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		jsonFetcher.start();
	}

	

	/**
	 * Posts an image string to the upload address as a form body whose command=savePhoto entry
	 * names the action, rather than appending a command to the server address. The inline handler
	 * repeats the error check of handleResponse but only knows the url reply, which reaches
	 * gotUrl. The fetcher stays in a local variable, so the jsonFetcher and url fields still
	 * describe the previous request.
	 */
	public void uploadPhoto(String imgString) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("uploadPhoto: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_URL;
		
		// This local url is the POST body, not an address, and it shadows the field of the same
		// name.
		String url = "command=savePhoto&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId + "&image=" + imgString;
		ValvobexPostJsonFetcher fetcher = new ValvobexPostJsonFetcher(ValvobexConstants.getUploadAddress(), new ValvobexJsonResponseHandler() {
			
			@Override
			public void handleResponse(ValvobexJsonFetcher jsonFetcher, JSONObject json) {
				// A null json or listener ends the callback silently, the same rule handleResponse
				// keeps.
				if ((json != null) && (listener != null)) {
					// optString gives an empty string when error is absent, so only a non-empty
					// server error goes to onError.
					String error = json.optString("error");
					if ((error != null) && (error.length() > 0)) {
						ValvobexLogger.e("Got error from server: " + error);
						listener.onError(error);
						return;
					}
					
					try {
						// type is the outer field as it stands when the reply arrives. If another
						// command has run on this wrapper since the upload started, the check
						// fails and gotUrl is not called.
						if (type == ResponseType.GET_URL) {
							String url = json.getString("url");
							listener.gotUrl(url);
						}
					} catch (JSONException e) {
						ValvobexLogger.e("Cannot parse response");
						handleError(jsonFetcher, e);
					}
				}
			}
			
			// Network warnings for the photo upload are ignored here; the two other upload methods
			// log theirs.
			@Override
			public void handleNetworkWarning(ValvobexJsonFetcher jFetcher) {
				
			}
			
			@Override
			public void handleError(ValvobexJsonFetcher jFetcher, Throwable e) {
				// Delegates so that onError reaches the listener through the wrapper's own
				// handler, which also logs.
				ValvobexProtocolWrapper.this.handleError(jFetcher, e);
			}
		}, url.getBytes());
		fetcher.start();
	}


	/**
	 * Sends a full image and a smaller image to another user through the upload address. The
	 * sender ids come from ValvobexPreferences, the recipient's from user, and the reply's url
	 * reaches gotUrl.
	 */
	public void sendImageMessage(String imageString, String smallImageString, ValvobexUserIdentifier user) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("sendImageMessage: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_URL;
		
		// The sender goes as senderAppId and senderUserId because appId and userId name the
		// recipient, the same split that sendMessage uses.
		String url = "command=sendImageMessage&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&senderAppId=" +
				ValvobexPreferences.appId + "&senderUserId=" + ValvobexPreferences.instance.userInfo.userId + "&appId=" + user.appId + 
				"&userId=" + user.userId + "&image=" + imageString + "&smallImage=" + smallImageString;
		ValvobexPostJsonFetcher fetcher = new ValvobexPostJsonFetcher(ValvobexConstants.getUploadAddress(), new ValvobexJsonResponseHandler() {
			
			@Override
			public void handleResponse(ValvobexJsonFetcher jsonFetcher, JSONObject json) {
				if ((json != null) && (listener != null)) {
					String error = json.optString("error");
					if ((error != null) && (error.length() > 0)) {
						ValvobexLogger.e("Got error from server: " + error);
						listener.onError(error);
						return;
					}
					
					try {
						if (type == ResponseType.GET_URL) {
							String url = json.getString("url");
							listener.gotUrl(url);
						}
					} catch (JSONException e) {
						ValvobexLogger.e("Cannot parse response");
						handleError(jsonFetcher, e);
					}
				}
			}
			
			@Override
			public void handleNetworkWarning(ValvobexJsonFetcher jFetcher) {
				// Only logged; the listener's onNetworkWarning is not called for uploads.
				ValvobexLogger.e("Could not send image message (network)");				
			}
			
			@Override
			public void handleError(ValvobexJsonFetcher jFetcher, Throwable e) {
				// Logs the throwable before delegating, so the stack trace is in the log while
				// onError gets only the message.
				ValvobexLogger.e("Could not send image message", e);
				ValvobexProtocolWrapper.this.handleError(jFetcher, e);
			}
		}, url.getBytes());
		fetcher.start();
	}


	/**
	 * Posts an image comment to topic topicId through the upload address, handled the same way as
	 * sendImageMessage, with the url reply going to gotUrl.
	 */
	public void addImageComment(String imageString, String smallImageString, int topicId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("addImageComment: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_URL;
		
		String url = "command=addImageComment&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + 
				"&image=" + imageString + "&smallImage=" + smallImageString;
		ValvobexPostJsonFetcher fetcher = new ValvobexPostJsonFetcher(ValvobexConstants.getUploadAddress(), new ValvobexJsonResponseHandler() {
			
			@Override
			public void handleResponse(ValvobexJsonFetcher jsonFetcher, JSONObject json) {
				if ((json != null) && (listener != null)) {
					String error = json.optString("error");
					if ((error != null) && (error.length() > 0)) {
						ValvobexLogger.e("Got error from server: " + error);
						listener.onError(error);
						return;
					}
					
					try {
						if (type == ResponseType.GET_URL) {
							String url = json.getString("url");
							listener.gotUrl(url);
						}
					} catch (JSONException e) {
						ValvobexLogger.e("Cannot parse response");
						handleError(jsonFetcher, e);
					}
				}
			}
			
			@Override
			public void handleNetworkWarning(ValvobexJsonFetcher jFetcher) {
				ValvobexLogger.e("Could not add image comment (network)");				
			}
			
			@Override
			public void handleError(ValvobexJsonFetcher jFetcher, Throwable e) {
				ValvobexLogger.e("Could not add image comment", e);
				ValvobexProtocolWrapper.this.handleError(jFetcher, e);
			}
		}, url.getBytes());
		fetcher.start();
	}


	/**
	 * Reports an ad event with a free-form log string. The reply is only acknowledged, through
	 * onDone.
	 */
	public void sendLogEvent(ValvobexLogType logType, String log) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("sendLogEvent: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		// Empty by default, so a logType outside the three handled values still sends the request,
		// with an empty type.
		String logStr = "";
		if (logType == ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS)
			logStr = "adImpress";
		else if (logType == ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS_VISIBLE)
			logStr = "adImpressVisible";
		else if (logType == ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK)
			logStr = "adClick";
		
		try {
			// The log is free text, so it is encoded; a failure aborts the report after type has
			// already been set to NONE.
			log = URLEncoder.encode(log, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendLogEvent: cannot encode log");
			return;
		}
		
		// Sends both userId and deviceId, while most commands send only one of them.
		url = ValvobexConstants.getServerAddress() + "reportEvent&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId +
				"&type=" + logStr + "&logs=" + log + "&clientType=2";
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Asks for the user's feed with likes included (wantLikes=1) and the protocol version. The
	 * GET_FEED branch decodes messages and likes for gotFeedMessages. Returns false, with no
	 * request and no callback, only when the guard fails; true means a request was started, not
	 * that it succeeded.
	 */
	public boolean getFeed() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getFeed: appId or userId not set");
			return false;
		}
		type = ResponseType.GET_FEED;
		
		url = ValvobexConstants.getServerAddress() + "getFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&wantLikes=1&test=" + (ValvobexController.instance.debugMode ? "1" : "0") +
				"&protocolVersion=" + ValvobexProtocolWrapper.VALVOBEX_CLIENT_VERSION;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		
		return true;
	}


	/**
	 * Besides the ids it needs ValvobexPreferences.instance.user, because numFollowing is sent as
	 * followings. force travels as 1 or 0, test as 1 or 0 from the controller's debug mode, and
	 * the reply lands in gotUsers.
	 */
	public boolean getSuggestions(boolean force) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("") || ValvobexPreferences.instance.user == null)) {
			ValvobexLogger.e("getSuggestions: appId or userId or user not set");
			return false;
		}
		
		type = ResponseType.GET_USERS;
		
		url = ValvobexConstants.getServerAddress() + "getSuggestions&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&force=" + (force ? 1 : 0) + "&followings=" + ValvobexPreferences.instance.user.numFollowing +
				"&test=" + (ValvobexController.instance.debugMode ? "1" : "0");
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		
		return true;
	}


	/**
	 * Issues the sendJoinedFeed command for the current user; only onDone follows.
	 */
	public void sendJoinedFeed() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("sendJoinedFeed: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "sendJoinedFeed&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
	}


	/**
	 * Issues sendCommentFeed for topicId; as with sendJoinedFeed, the reply only triggers onDone.
	 */
	public void sendCommentFeed(int topicId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("sendCommentFeed: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "sendCommentFeed&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
	}

	
	/**
	 * Fetches another user's feed. The reply is decoded exactly like getFeed and also reaches
	 * gotFeedMessages, so the caller must track which feed it asked for. appId and userId here
	 * name the other user and are appended unencoded.
	 */
	public void getOtherFeed(String appId, String userId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getOtherFeed: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_FEED;
		
		url = ValvobexConstants.getServerAddress() + "getOtherFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + appId + "&otherUserId=" + userId +
				"&wantLikes=1&protocolVersion=" + ValvobexProtocolWrapper.VALVOBEX_CLIENT_VERSION;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}
	
	
	/**
	 * Requests one feed entry by id. GET_ONE_FEED reads the feed object and passes the result of
	 * parseOneFeed to gotOneFeed; that result is null when the entry's content type is
	 * unsupported.
	 */
	public void getOneFeed(int feedId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getOneFeed: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_ONE_FEED;
		
		url = ValvobexConstants.getServerAddress() + "getOneFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Needs only appId. When no user id is stored, the request still goes out with an empty
	 * userId. objectId is encoded, and the whole reply is parsed as a single like object for
	 * gotLikes.
	 */
	public boolean getLikes(String objectId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals(""))) {
			ValvobexLogger.e("getLikes: appId or userId not set");
			return false;
		}
		
		type = ResponseType.GET_LIKES;
		
		String encodedObjectId = null;
		try {
			encodedObjectId = URLEncoder.encode(objectId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getLikes: cannot encode objectId");
			return false;
		}
		
		String userId = "";
		// userInfo is null-checked here, while the guard of most commands reads userInfo.userId
		// directly.
		if ((ValvobexPreferences.instance.userInfo != null) && (ValvobexPreferences.instance.userInfo.userId != null))
			userId = ValvobexPreferences.instance.userInfo.userId;
		
		url = ValvobexConstants.getServerAddress() + "getLikes&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + userId + "&object=" + encodedObjectId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		
		return true;
	}

	
	/**
	 * Looks up the chatroom for an object, sending its title and text encoded. The reply gives
	 * topicId and nComments to gotChatroomData. objectType is added by its enum name and left out
	 * when null.
	 */
	public boolean getChatroomData(String objectId, ValvobexCommentButton.ValvobexCommentObjectType objectType, String title, String text) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals(""))) {
			ValvobexLogger.e("getChatroomData: appId or userId not set");
			return false;
		}
		
		type = ResponseType.GET_CHATROOM_DATA;
		
		String encodedObjectId = null;
		String encodedTitle = null;
		String encodedText = null;
		try {
			encodedObjectId = URLEncoder.encode(objectId, "UTF-8");
			encodedTitle = URLEncoder.encode(title, "UTF-8");
			encodedText = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getChatroomData: cannot encode");
			return false;
		}
		
		String userId = "";
		if ((ValvobexPreferences.instance.userInfo != null) && (ValvobexPreferences.instance.userInfo.userId != null))
			userId = ValvobexPreferences.instance.userInfo.userId;
		
		url = ValvobexConstants.getServerAddress() + "getChatroomData&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + userId + "&object=" + encodedObjectId + (objectType == null ? "" :"&objectType=" + objectType) + "&title=" + encodedTitle + "&text=" + encodedText;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		
		return true;
	}


	/**
	 * Requests a leaderboard for an optional level and an interval type. level is left out when
	 * null and otherwise appended unencoded; the reply must hold both topScores and userArea for
	 * gotScores.
	 */
	public boolean getScores(String level, int intervalType) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getScores: appId or userId not set");
			return false;
		}
		
		type = ResponseType.GET_SCORES;
		
		url = ValvobexConstants.getServerAddress() + "getScores&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + (level == null ? "" :"&level=" + level) + "&intervalType=" + intervalType;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		
		return true;
	}
	

	/**
	 * Requests app ads using the vendor number stored in the cached application data, which
	 * parsing takes from androidAppVendor. The reply's apps array is parsed by parseAppAd.
	 */
	public boolean getApps() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getApps: appId or userId not set");			
			return false;
		}
		
		type = ResponseType.GET_APPS;
		
		url = ValvobexConstants.getServerAddress() + "getApps&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&vendor=" +
				ValvobexPreferences.instance.applicationData.appVendor;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		
		return true;
	}


	/**
	 * Sends the request to the app exchange address rather than the server address. The query
	 * describes the device: model, manufacturer, SDK level, screen size in pixels, carrier code,
	 * Android id, and optional gender and location. Only a reply whose validResponse is true
	 * reaches gotAppAds; any other reply produces no callback.
	 */
	public boolean getApps1(Context context, Double longitude, Double latitude) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getApps1: appId or userId not set");
			return false;
		}
		
		type = ResponseType.GET_APPS_1;
		
		// A missing telephony service leaves simOperator null, which in turn drops the isp
		// parameter.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String simOperator = null;
		if (telephonyManager != null)
			simOperator = telephonyManager.getSimOperator();
		
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String gender = null;
		ValvobexUser user = ValvobexPreferences.instance.user;
		// Gender is sent only when the cached user exists and has a non-empty value.
		if ((user != null) && (user.gender != null) && (!user.gender.equals("")))
			gender = user.gender;
		
		try {
			// Each coordinate is left out when it is null or exactly 0, checked separately, so
			// longitude 34.8 with latitude 0 sends only longitude. testMode uses true or false
			// here, not the 1 or 0 that the server commands use.
			url = ValvobexConstants.getAppExchangeAddress() + "?publisherId=YOUR_PUBLISHER_ID&productId=YOUR_PRODUCT_ID&type=VALVOBEX_TOOLBAR&os=ANDROID&subPublisherId=" + ValvobexPreferences.appId +
					"&subProductId=" + ValvobexPreferences.appId + "&packageId=" + context.getPackageName() + "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
					"&manufacturer=" + Build.MANUFACTURER + "&deviceVersion=" + Build.VERSION.SDK_INT + 
					(gender == null ? "" : "&gender=" + gender) +
					((longitude == null) || (longitude == 0) ? "" : "&longitude=" + longitude) +
					((latitude == null) || (latitude == 0) ? "" : "&latitude=" + latitude) +
					"&userId=" + androidId +
					"&testMode=" + (ValvobexController.getDebugMode() ? "true" : "false") +
					"&width=" + context.getResources().getDisplayMetrics().widthPixels + "&height=" + context.getResources().getDisplayMetrics().heightPixels +
					((simOperator == null) || simOperator.equals("") ? "" : "&isp=" + simOperator) + 
					"&adsNumber=10";
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getApps1: Cannot encode");
			return false;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		
		return true;
	}
	

	/**
	 * Likes an arbitrary object named by a string. objectDesc is optional, objectType is added by
	 * enum name when present, and only onDone follows.
	 */
	public void like(String object, ValvobexLikeButton.ValvobexLikeObjectType objectType, String objectDesc) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("like: appId or userId not set");			
			return;
		}
		
		type = ResponseType.NONE;
		
		String encodedObject = null;
		String encodedObjectDesc = null;
		
		try {
			encodedObject = URLEncoder.encode(object, "UTF-8");
			if (objectDesc != null)
				encodedObjectDesc = URLEncoder.encode(objectDesc, "UTF-8");			
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("like: cannot encode objectId");
			return;
		}
		
		url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&object=" + encodedObject +
				(objectType == null ? "" : "&objectType=" + objectType) + (objectDesc == null ? "" : "&objectDesc=" + encodedObjectDesc);
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Likes a feed entry: the id goes both as object and as feedId, with objectType POST.
	 */
	public void like(int feedId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("like: appId or userId not set");			
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&object=" + feedId +
				"&objectType=" + ValvobexLikeButton.ValvobexLikeObjectType.POST + "&feedId=" + feedId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Removes a like on a string object, encoded the same way as in like.
	 */
	public void unlike(String object) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("unlike: appId or userId not set");			
			return;
		}
		
		type = ResponseType.NONE;

		String encodedObject = null;
		try {
			encodedObject = URLEncoder.encode(object, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("unlike: cannot encode objectId");
			return;
		}
		
		url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&object=" + encodedObject;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Removes a like on a feed entry by sending its id as object, without the objectType and
	 * feedId parameters that like(int) sends.
	 */
	public void unlike(int feedId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("unlike: appId or userId not set");			
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&object=" + feedId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	
	/**
	 * Uses the unlike command keyed by topicId and commentId; the reply ends in onDone.
	 */
	public void unlikeTopicComment(int topicId, int commentId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("unlikeTopicComment: appId or userId not set");			
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&commentId=" + commentId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	
	/**
	 * Uses the like command with topicId, commentId and objectType COMMENT.
	 */
	public void likeTopicComment(int topicId, int commentId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("likeTopicComment: appId or userId not set");			
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&commentId=" + commentId +
				"&objectType=" + ValvobexLikeButton.ValvobexLikeObjectType.COMMENT;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}
	

	/**
	 * Uses the unlike command keyed only by topicId.
	 */
	public void unlikeTopic(int topicId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("unlikeTopic: appId or userId not set");			
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	
	/**
	 * Uses the like command with topicId and objectType TOPIC.
	 */
	public void likeTopic(int topicId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("likeTopic: appId or userId not set");			
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId +
				"&objectType=" + ValvobexLikeButton.ValvobexLikeObjectType.TOPIC;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	
	/**
	 * Finds users within meters of the given point. The doubles use Java's default text form, test
	 * follows the debug mode, and the GET_USERS reply reaches gotUsers.
	 */
	public void getNearbyUsers(double longitude, double latitude, long meters) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getNearbyUsers: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USERS;
		
		url = ValvobexConstants.getServerAddress() + "getNearbyUsers&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&longitude=" + longitude + "&latitude=" + latitude +
				"&meters=" + meters + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Posts a feed message. Only message is required; every absent optional text is sent as an
	 * empty parameter instead of being left out. It uses the RETRY_AND_WARN retry type, shared
	 * with resendFeed, sendMessage, addComment and deleteComment.
	 */
	public void sendFeed(String message, String descriptionImageUrl, int replyTo, String contentType, String descriptionText, String descriptionSubText, String actionVerb, String actionId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("sendFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		
		String encodedDescImageUrl = "";
		String encodedDescriptionText = "";
		String encodedDescriptionSubText = "";
		String encodedActionVerb = "";
		String encodedActionId = "";
		String encodedMessage = "";
		try {
			if (descriptionImageUrl != null)
				encodedDescImageUrl = URLEncoder.encode(descriptionImageUrl, "UTF-8");
			if (descriptionText != null)
				encodedDescriptionText = URLEncoder.encode(descriptionText, "UTF-8");
			if (descriptionSubText != null)
				encodedDescriptionSubText = URLEncoder.encode(descriptionSubText, "UTF-8");
			if (actionVerb != null)
				encodedActionVerb = URLEncoder.encode(actionVerb, "UTF-8");
			if (actionId != null)
				encodedActionId = URLEncoder.encode(actionId, "UTF-8");
			encodedMessage = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendFeed: cannot encode message or url");
			return;
		}
		// A null contentType becomes text/plain and is appended unencoded; when the feed is read
		// back, parseOneFeed keeps only text/plain and text/image entries.
		if (contentType == null)
			contentType = "text/plain";
		
		url = ValvobexConstants.getServerAddress() + "sendFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&message=" + encodedMessage +
				"&replyTo=" + replyTo + "&contentType=" + contentType + "&descImageUrl=" + encodedDescImageUrl + 
				"&descText=" + encodedDescriptionText + "&descSubText=" + encodedDescriptionSubText + 
				"&actionVerb=" + encodedActionVerb + "&actionId=" + encodedActionId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexHttpFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}

    
	/**
	 * Stores token id for this device and user on the server. The token is appended unencoded, and
	 * the fetcher uses the plain RETRY type.
	 */
	public void setDeviceToken(String id) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("setDeviceToken: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "setDeviceToken&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
			ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&deviceId=" +
			ValvobexPreferences.instance.userInfo.deviceId + "&deviceToken=" + id;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexHttpFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY;
		jsonFetcher.start();
	}


	/**
	 * Asks for the app configuration and sends the changeNumber of the cached application data. A
	 * reply whose appData is null passes null to gotApplicationData. Only appId is checked, so
	 * this can run before any user exists.
	 */
	public void getApplicationData() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals(""))) {
			ValvobexLogger.e("getApplicationData: appId not set");
			return;
		}
		type = ResponseType.GET_APPLICATION_DATA;
		
		url = ValvobexConstants.getServerAddress() + "getAppData&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&changeNumber=" + ValvobexPreferences.instance.applicationData.changeNumber + "&v=" + ValvobexProtocolWrapper.VALVOBEX_CLIENT_VERSION;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexHttpFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		jsonFetcher.start();
	}


	/**
	 * Resends a feed entry by id with the RETRY_AND_WARN retry type; the reply ends in onDone.
	 */
	public void resendFeed(int feedId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("resendFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "resendFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexHttpFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}	


	/**
	 * Deletes a feed entry by id; the reply ends in onDone.
	 */
	public void deleteFeed(int feedId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("deleteFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "deleteFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	
	/**
	 * Issues deleteResend for the entry; the reply ends in onDone.
	 */
	public void deleteResend(int feedId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("deleteResend: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "deleteResend&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
	}


	/**
	 * network and friendIds are appended exactly as given, so friendIds must already be safe for a
	 * url.
	 */
	public void getSocialNetworkFriends(String network, String friendIds) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getSocialNetworkFriends: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_USERS;
		
		url = ValvobexConstants.getServerAddress() + "getSocialNetworkFriends&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&network=" + network + "&friendIds=" + friendIds;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Fetches the current user and reports client and device details. The reply's optional
	 * serverTime is parsed with simpleDateFormat and passed with the user to gotUser. Build.DEVICE
	 * and Build.MODEL are encoded, since device strings can hold spaces.
	 */
	public void getUserData() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getUserData: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USER;
		
		try {
			url = ValvobexConstants.getServerAddress() + "getUserData&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
					ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&clientV=" + VALVOBEX_CLIENT_VERSION +
					"&osV=" + Build.VERSION.SDK_INT + "&platform=" + URLEncoder.encode(Build.DEVICE, "UTF-8") + 
					"&model=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&packageName=" + ValvobexPreferences.packageName;
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getUserData: Cannot encode");
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexHttpFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		jsonFetcher.start();
	}

	
	/**
	 * Looks up another user of the same app: otherAppId is always this app's own id. It shares
	 * GET_USER with getUserData, so it also ends in gotUser.
	 */
	public void getOtherUserData(String userId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getOtherUserData: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USER;
				
		url = ValvobexConstants.getServerAddress() + "getOtherUserData&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + 
				"&otherAppId=" + ValvobexPreferences.appId + "&otherUserId=" + userId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Saves profile fields. Null fields are left out, facebookId and twitterId are appended only
	 * when non-null, and the reply only triggers onDone.
	 */
	public void setUserData(ValvobexUser user) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("setUserData: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "setUserData&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		
		try {
			if (user.firstName != null)
				url += "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
			if (user.lastName != null)
				url += "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
			if (user.customString1 != null)
				url += "&customString1=" + URLEncoder.encode(user.customString1, "UTF-8");
			if (user.gender != null)
				url += "&gender=" + user.gender;
			if (user.city != null)
				url += "&city=" + URLEncoder.encode(user.city, "UTF-8");
			if (user.state != null)
				url += "&state=" + URLEncoder.encode(user.state, "UTF-8");
			if (user.country != null)
				url += "&country=" + URLEncoder.encode(user.country, "UTF-8");
			if (user.photoUrl != null)
				url += "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");
			if (user.facebookId != null)
				url += "&facebookId=" + user.facebookId;
			if (user.twitterId != null)
				url += "&twitterId=" + user.twitterId;
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("setUserData: cannot encode data" + e);
			return;
		}
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}
	
	
	/**
	 * Follows user. publish is 1 only when both shareActivities and the app's autoPostFollow are
	 * true; parsing sets autoPostFollow to true when the key is absent.
	 */
	public void addFollowing(ValvobexUser user) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("addFollowing: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "favoriteAdd" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId +
				"&publish=" + ((ValvobexPreferences.instance.shareActivities && ValvobexPreferences.instance.applicationData.autoPostFollow) ? "1" : "0");
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Unfollows user through the favoriteRemove command; the reply ends in onDone.
	 */
	public void removeFollowing(ValvobexUser user) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("removeFollowing: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "favoriteRemove" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
	}


	/**
	 * Lists user's followers with direction=0 in getOtherFavorites; the reply reaches gotUsers.
	 */
	public void getOtherFollowers(ValvobexUser user) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getOtherFollowers: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_USERS;

		url = ValvobexConstants.getServerAddress() + "getOtherFavorites" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&direction=0";
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Same command as getOtherFollowers with direction=1, listing whom user follows.
	 */
	public void getOtherFollowings(ValvobexUser user) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getOtherFollowings: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_USERS;

		url = ValvobexConstants.getServerAddress() + "getOtherFavorites" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&direction=1";
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
	}	
	
	
	/**
	 * Fetches one quiz; the quiz object in the reply goes through parseQuiz to gotQuiz.
	 */
	public void getQuiz(int quizId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getQuiz: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_QUIZ;
		
		url = ValvobexConstants.getServerAddress() + "getQuiz" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&quizId=" + quizId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
	}
	

	/**
	 * Lists the app's quizzes. The reply must contain a quizzes array, and unlockAllQuizzesCoins,
	 * which defaults to 0, is passed alongside.
	 */
	public boolean getQuizzes() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getQuizzes: appId or userId not set");
			return false;
		}
		
		type = ResponseType.GET_QUIZZES;
		
		url = ValvobexConstants.getServerAddress() + "getQuizzes" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		
		return true;
	}


	/**
	 * Uses the getChats command. Chats whose parsed messages have all been filtered out are
	 * dropped before gotChats.
	 */
	public boolean getInbox() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getInbox: appId or userId not set");
			return false;
		}
		
		type = ResponseType.GET_CHATS;
		
		url = ValvobexConstants.getServerAddress() + "getChats" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId +
				"&protocolVersion=" + ValvobexProtocolWrapper.VALVOBEX_CLIENT_VERSION;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
		
		return true;
	}


	/**
	 * Fetches one conversation with user, starting at offset, and passes the parsed chat to
	 * gotChat.
	 */
	public void getChat(ValvobexUser user, int offset) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getChat: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_CHAT;
		
		url = ValvobexConstants.getServerAddress() + "getChat" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId +
				"&offset=" + offset + "&protocolVersion=" + ValvobexProtocolWrapper.VALVOBEX_CLIENT_VERSION;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
	}


	/**
	 * Sends a message to user, with the sender ids as senderAppId and senderUserId. messageType
	 * and rating are plain numbers, and contentType defaults to text/plain.
	 */
	public void sendMessage(ValvobexUserIdentifier user, String message, int messageType, int rating, String contentType) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("sendMessage: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		String encodedMessage = null;
		try {
			encodedMessage = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendMessage: cannot encode message");
			return;
		}
		
		if (contentType == null)
			contentType = "text/plain";
		
		url = ValvobexConstants.getServerAddress() + "sendMessage" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&senderAppId=" +
				ValvobexPreferences.appId + "&senderUserId=" + ValvobexPreferences.instance.userInfo.userId + "&appId=" + user.appId + "&userId=" + user.userId +
				"&contentType=" + contentType + "&message=" + encodedMessage + 
				"&messageType=" + messageType + "&rating=" + rating;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexHttpFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();		
	}


	/**
	 * Adds a text comment to topicId. The message is encoded, contentType defaults to text/plain,
	 * and the retry type is RETRY_AND_WARN.
	 */
	public void addComment(int topicId, String message, String contentType) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("addComment: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		String encodedMessage = null;
		try {
			encodedMessage = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("addComment: cannot encode message");
			return;
		}
		
		if (contentType == null)
			contentType = "text/plain";
		
		url = ValvobexConstants.getServerAddress() + "addComment" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&text=" + encodedMessage +
				"&contentType=" + contentType;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexHttpFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}
	
	
	/**
	 * Deletes a comment by topic and comment id, with the RETRY_AND_WARN retry type.
	 */
	public void deleteComment(int topicId, int commentId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("deleteComment: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "deleteComment" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&commentId=" + commentId;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexHttpFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}


	/**
	 * Submits a score. A positive scoreRequestId is passed as scoreId, and 0 or less leaves it
	 * out. The GET_ID reply yields the id for gotId.
	 */
	public void setScore(int score, String level, int scoreRequestId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("setScore: appId or userId not set");
			return;
		}
		
		type = ResponseType.GET_ID;
		
		url = ValvobexConstants.getServerAddress() + "setScore" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + (level == null ? "" : "&level=" + level) + "&score=" + score + 
				(scoreRequestId > 0 ? "&scoreId=" + scoreRequestId : "");
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	
	/**
	 * Spends coins: the minus sign is written into the url, so nCoins 5 sends coins=-5. questionId
	 * is optional and left out when null.
	 */
	public void useCoins(int nCoins, int quizId, Integer questionId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("useCoins: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "updateQuizProduct" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&quizId=" + quizId + (questionId == null ? "" : "&questionId=" + questionId) +
				"&coins=-" + nCoins;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}
	
	
	/**
	 * Spends nCoins to unlock one quiz, through the same updateQuizProduct command as useCoins.
	 */
	public void unlockQuiz(int nCoins, int quizId) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("unlockQuiz: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "updateQuizProduct" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&unlockQuizId=" + quizId + 
				"&coins=-" + nCoins;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Spends nCoins to unlock every quiz, flagged by unlockAllQuizzes=1.
	 */
	public void unlockAllQuizzes(int nCoins) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("unlockAllQuizzes: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "updateQuizProduct" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&unlockAllQuizzes=1&coins=-" + nCoins;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
	}


	/**
	 * Sends a suggested question with one correct and three wrong answers. All five texts are
	 * encoded before the url is built.
	 */
	public void suggestQuizQuestion(int quizId, String question, String correct, String wrong1, String wrong2, String wrong3) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("suggestQuestion: appId or userId not set");
			return;
		}
		
		type = ResponseType.NONE;
		
		
		String encodedQuestion = null;
		String encodedCorrect = null;
		String encodedWrong1 = null;
		String encodedWrong2 = null;
		String encodedWrong3 = null;
		try {
			encodedQuestion = URLEncoder.encode(question, "UTF-8");
			encodedCorrect = URLEncoder.encode(correct, "UTF-8");
			encodedWrong1 = URLEncoder.encode(wrong1, "UTF-8");
			encodedWrong2 = URLEncoder.encode(wrong2, "UTF-8");
			encodedWrong3 = URLEncoder.encode(wrong3, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendMessage: cannot encode message");
			return;
		}
		url = ValvobexConstants.getServerAddress() + "suggestQuizQuestion" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + 
				"&quizId=" + quizId + "&question=" + encodedQuestion + "&correct=" + encodedCorrect +
				"&wrong1=" + encodedWrong1 + "&wrong2=" + encodedWrong2 + "&wrong3=" + encodedWrong3;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	
	/**
	 * Records a purchase of nCoins together with the price text. -1 for quizId or questionId
	 * leaves that parameter out, so buyCoins(100, -1, -1, p) sends only coins and priceString.
	 */
	public void buyCoins(int nCoins, int quizId, int questionId, String price) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("buyCoins: appId or userId not set");
			return;
		}
		
		// The price is encoded before type is set, so a failure leaves type as the previous
		// request set it.
		String encodedPrice = null;
		try {
			encodedPrice = URLEncoder.encode(price, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("buyCoins: cannot encode price");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "updateQuizProduct" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&coins=" + nCoins + "&priceString=" + encodedPrice;
		
		if (quizId != -1)
			url += "&quizId=" + quizId;
		if (questionId != -1)
			url += "&questionId=" + questionId;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}


	/**
	 * Reports a quiz with free text. As in buyCoins, encoding happens before type is set.
	 */
	public void reportQuiz(int quizId, String reportString) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("reportQuiz: appId or userId not set");
			return;
		}
		
		String encodedReport = null;
		try {
			encodedReport = URLEncoder.encode(reportString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("reportQuiz: cannot encode report string");
			return;
		}
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "reportQuiz" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&quizId=" + quizId + "&report=" + encodedReport;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
	}
	
	
	/**
	 * Polls for several kinds of change in one request: messages, feed, likes, and optionally the
	 * topic list, one topic and the location. The caller's change numbers are sent, and the UPDATE
	 * branch returns the highest numbers found in the reply for the next call. The event string
	 * from ValvobexEventLogger is sent along as logs.
	 */
	public void update(int changeNumber, int feedChangeNumber, int likesChangeNumber, int topicsChangeNumber, int topicId, int topicChangeNumber, Double longitude, Double latitude) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("update: appId or userId not set");
			return;
		}
		
		String events = ValvobexEventLogger.instance.getEventsString();
		
		String encodedEvents = null;
		try {
			// The events form one string, encoded as a whole; an encoding failure aborts the
			// update before type changes.
			encodedEvents = URLEncoder.encode(events, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("update: cannot encode event log");
			return;
		}
		
		type = ResponseType.UPDATE;
		
		url = ValvobexConstants.getServerAddress() + "update" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId +
				"&wantMessages=1&changeNumber=" + changeNumber + "&wantFeed2=1" + "&feedChangeNumber=" + feedChangeNumber + 
				"&wantLikes=1&likesChangeNumber=" + likesChangeNumber + "&logs=" + encodedEvents + "&protocolVersion=" + VALVOBEX_CLIENT_VERSION;
		
		// -1 means no topic list is wanted; a topicId of -1 likewise skips the single topic.
		if (topicsChangeNumber != -1)
			url += "&wantTopics=1&topicsChangeNumber=" + topicsChangeNumber;
		
		if (topicId != -1)
			url += "&wantTopic=1&topicChangeNumber=" + topicChangeNumber + "&topicId=" + topicId;
		
		// Longitude decides for both coordinates: latitude is appended whenever longitude is
		// non-null.
		if (longitude != null)
			url += "&longitude=" + longitude + "&latitude=" + latitude;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
	}


	/**
	 * Lists topics; the GET_TOPICS branch needs both changeNumber and topics in the reply.
	 */
	public boolean getTopics() {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getTopics: appId or userId not set");
			return false;
		}
		
		type = ResponseType.GET_TOPICS;
		
		url = ValvobexConstants.getServerAddress() + "getTopics" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		

		return true;
	}


	/**
	 * Fetches one topic. clean travels as 1 or 0 and offset is passed as given. The reply's
	 * optional ads array becomes a list, or stays null when absent.
	 */
	public boolean getTopic(int topicId, boolean clean, int offset) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("getTopic: appId or userId not set");
			return false;
		}
		
		type = ResponseType.GET_TOPIC;
		
		url = ValvobexConstants.getServerAddress() + "getTopic" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId +
				"&offset=" + offset + "&topicId=" + topicId + "&clean=" + (clean ? 1 : 0) +
				"&protocolVersion=" + ValvobexProtocolWrapper.VALVOBEX_CLIENT_VERSION;
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();		
		
		return true;
	}


	/**
	 * Sets or clears a block or a report on user; value travels as 1 or 0, and the reply ends in
	 * onDone.
	 */
	public void setUserRelation(ValvobexUser user, ValvobexUserRelation relation, boolean value) {
		if ((ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals(""))) {
			ValvobexLogger.e("blockUser: appId or userId not set");
			return;
		}
		
		String typeStr;
		if (relation == ValvobexUserRelation.VALVOBEX_USER_RELATION_BLOCK)
			typeStr = "b";
		else if (relation == ValvobexUserRelation.VALVOBEX_USER_RELATION_REPORT)
			typeStr = "r";
		else
			typeStr = "b";
		
		type = ResponseType.NONE;
		
		url = ValvobexConstants.getServerAddress() + "setUserRelation" + "&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" +
				ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		url += "&otherAppId=" + user.appId + "&otherUserId=" + user.userId;
		url += "&type=" + typeStr;
		url += "&value=" + (value ? "1" : "0");
		
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}
		

	/**
	 * Called by the fetcher with the parsed reply. A server error string wins over any payload and
	 * goes to onError; otherwise the branch chosen by type builds the model objects and calls
	 * exactly one listener method. A missing required key or an unparsable time throws; the throw
	 * is caught at the end and passed to handleError, so the listener never receives a callback
	 * built from that reply.
	 */
	@Override
	public void handleResponse(ValvobexJsonFetcher jFetcher, JSONObject json) {
		if ((json != null) && (listener != null)) {
			// optString returns an empty string for an absent key, so replies without error go on
			// to decoding.
			String error = json.optString("error");
			if ((error != null) && (error.length() > 0)) {
				ValvobexLogger.e("Got error from server: " + error);
				listener.onError(error);
				return;
			}
			
			try {
				if (type == ResponseType.GET_FEED) {
					// messages is required. likes is optional and gives an empty list rather than
					// null when absent.
					JSONArray messagesArr = json.getJSONArray("messages");
					List<ValvobexFeedMessage> messages = new ArrayList<ValvobexFeedMessage>();
					for (int i = 0; i < messagesArr.length(); i++) {
						JSONObject messageObj = (JSONObject) messagesArr.get(i);
						ValvobexFeedMessage message = parseOneFeed(messageObj);
						// parseOneFeed returns null for content types other than text/plain and
						// text/image; those entries are skipped.
						if (message != null)
							messages.add(message);
					}
						
					JSONArray likesArr = json.optJSONArray("likes");
					List<ValvobexLikeObject> likes = new ArrayList<ValvobexLikeObject>();
					if (likesArr != null) {
						for (int i = 0; i < likesArr.length(); i++) {
							JSONObject likeObj = (JSONObject) likesArr.get(i);
							ValvobexLikeObject like = parseOneLike(likeObj);
							if (like != null)
								likes.add(like);
						}
					}
											
					listener.gotFeedMessages(messages, likes);
				}

				else if (type == ResponseType.CREATE_USER) {
					// getString makes userId mandatory; without it the reply becomes a
					// JSONException and onError.
					String userId = json.getString("userId");
					
					listener.onUserCreated(userId);
				}
				
				else if (type == ResponseType.SIGN_UP_BACK_COMP) {
					// userId takes precedence: when both are present, only onUserCreated is
					// called.
					String userId = json.optString("userId", null);
					String deviceId = json.optString("deviceId", null);
					
					if (userId != null) {
						listener.onUserCreated(userId);
					}
					else if (deviceId != null) {
						listener.onDeviceCreated(deviceId);
					}
				}

				else if (type == ResponseType.GET_APPLICATION_DATA) {
					// isNull is true for both a missing key and a JSON null, and either case hands
					// null to gotApplicationData.
					if (json.isNull("appData")) {
						listener.gotApplicationData(null);
					}
					else {
						JSONObject appDataObj = json.getJSONObject("appData");
						ValvobexApplicationData applicationData = new ValvobexApplicationData();
						// Every getString, getInt, getBoolean and getDouble in this branch is
						// required: one absent key aborts the whole parse into onError. The opt
						// calls further down fall back to their defaults instead.
						applicationData.facebookInviteCaption = appDataObj.getString("facebookInviteCaption");
						applicationData.theme = appDataObj.getString("theme");
						applicationData.twitterInviteDescription = appDataObj.getString("twitterInviteDescription");
						applicationData.facebookInviteDescription = appDataObj.getString("facebookInviteDescription");
						applicationData.facebookInvitePicture = appDataObj.getString("facebookInvitePicture");
						applicationData.mailInviteSubject = appDataObj.getString("mailInviteSubject");
						applicationData.mailInviteText = appDataObj.getString("mailInviteText");
						applicationData.facebookInviteTitleLink = appDataObj.getString("facebookInviteTitleLink");
						applicationData.facebookInviteTitle = appDataObj.getString("facebookInviteTitle");
						applicationData.facebookAppId = appDataObj.getString("facebookAppId");
						applicationData.twitterInviteLink = appDataObj.getString("twitterInviteLink");
						applicationData.appName = appDataObj.getString("appName");
						applicationData.smsText = appDataObj.getString("smsText");
						applicationData.rateUrl = appDataObj.getString("rateUrl");
						applicationData.twitterAppAccount = appDataObj.getString("twitterAppAccount");
						applicationData.actionOnIncomingMessage = appDataObj.getInt("actionOnIncomingMessage");
						// The server keys showTab, autoHideTab and autoHideTabDuration fill the
						// pulley fields.
						applicationData.showPulley = appDataObj.getBoolean("showTab");
						applicationData.autoHidePulley = appDataObj.getBoolean("autoHideTab");
						applicationData.autoHidePulleyDuration = appDataObj.getDouble("autoHideTabDuration");
						applicationData.welcomePopupMode = appDataObj.getInt("welcomePopupMode");
						applicationData.welcomePopupType = appDataObj.optInt("welcomePopupType", 0);
						applicationData.welcomePopupDuration = appDataObj.getDouble("welcomePopupDuration");
						applicationData.welcomePopupDelay = appDataObj.getDouble("welcomePopupDelay");
						applicationData.panelColorType = appDataObj.getInt("panelColorType");
						applicationData.changeNumber = appDataObj.getInt("changeNumber");
						applicationData.displayTestUsers = appDataObj.getBoolean("displayTestUsers");
						applicationData.displayAge = appDataObj.getBoolean("displayAge");
						applicationData.disableValvobex = appDataObj.getBoolean("disableValvobex");
						applicationData.showPanel = appDataObj.getBoolean("showPanel");
						applicationData.pushSenderId = appDataObj.getString("pushSenderId");
						JSONArray featuresArr = appDataObj.getJSONArray("features");
						// Features marked custom are always kept. Built-in ones are kept only if
						// their id is one of the nine listed, so an unrecognised built-in id from
						// the server is dropped.
						for (int i = 0; i < featuresArr.length(); i++) {
							JSONObject featureObj = (JSONObject) featuresArr.get(i);
							ValvobexApplicationData.ValvobexFeature feature = ValvobexApplicationData.ValvobexFeature.parseOneFeature(featureObj);
							if (!feature.custom) {
								if (feature.id.equals("feed") || feature.id.equals("inbox") || feature.id.equals("apps") || feature.id.equals("feedback") ||
										feature.id.equals("invite") || feature.id.equals("blog") || feature.id.equals("quiz") || feature.id.equals("leaderboard") || 
										feature.id.equals("radar"))
									applicationData.enabledFeatures.add(feature);
							}
							else
								applicationData.enabledFeatures.add(feature);
						}
						
						
						JSONArray productsArr = appDataObj.optJSONArray("productIds");
						if (productsArr != null) {
							for (int i = 0; i < productsArr.length(); i++) {
								JSONObject productObj = (JSONObject) productsArr.get(i);
								// Each entry needs both key and productId, since getString throws
								// if either is absent; empty strings are skipped rather than
								// stored.
								String key = productObj.getString("key");
								String productId = productObj.getString("productId");
								if ((key != null) && !key.equals("") && (productId != null) && !productId.equals(""))
									applicationData.productIds.put(key, productId);
							}
						}
						
						applicationData.enableFacebook = appDataObj.getBoolean("enableFacebook");
						applicationData.enableTwitter = appDataObj.getBoolean("enableTwitter");
						applicationData.enableInviteFacebook = appDataObj.getBoolean("enableInviteFacebook");
						applicationData.enableInviteTwitter = appDataObj.getBoolean("enableInviteTwitter");
						applicationData.enableInviteEmail = appDataObj.getBoolean("enableInviteEmail");
						applicationData.enableInviteSms = appDataObj.getBoolean("enableInviteSms");
						applicationData.opensRight = appDataObj.optBoolean("opensRight", true);
						applicationData.emailSignUpEnabled = appDataObj.optBoolean("emailSignUpEnabled", true);
						applicationData.showPoweredBy = appDataObj.optBoolean("showPoweredBy", true);
						// K selects kilometres; any other value, including the default M, selects
						// miles.
						String distanceUnitsStr = appDataObj.optString("distanceUnits", "M");
						if (distanceUnitsStr.equals("K"))
							applicationData.distanceUnits = ValvobexApplicationData.DistanceUnits.KM;
						else
							applicationData.distanceUnits = ValvobexApplicationData.DistanceUnits.MILES;
						applicationData.opensRight = appDataObj.optBoolean("opensRight", true);
						// has() separates an absent key, which gets the default colour, from a
						// present one, which optLong reads.
						Long leadingColor = appDataObj.has("leadingColor") ? appDataObj.optLong("leadingColor") : null;
						if (leadingColor == null) {
							applicationData.leadingColor = (long) 0xffffffff;
						}
						else
							applicationData.leadingColor = leadingColor;
						applicationData.appImage = appDataObj.optString("appImage");
						applicationData.maxMessagesPerUpdate = appDataObj.optInt("maxMessagesPerUpdate", 10);
						applicationData.autoPostJoined = appDataObj.optBoolean("autoPostJoined", true);
						applicationData.autoPostFollow = appDataObj.optBoolean("autoPostFollow", true);
						applicationData.enableRateUs = appDataObj.optBoolean("enableRateUs", true);
						applicationData.enableShareFacebook = appDataObj.optBoolean("enableShareFacebook", true);
						applicationData.enableShareTwitter = appDataObj.optBoolean("enableShareTwitter", true);
						applicationData.appVendor = appDataObj.optInt("androidAppVendor");
						applicationData.bannerVendor = appDataObj.optInt("androidBannerVendor");
						// When kiipEnabled is true, the kiipData object becomes required; each of
						// its flags defaults to false.
						applicationData.kiipEnabled = appDataObj.optBoolean("kiipEnabled", false);
						if (applicationData.kiipEnabled) {
							applicationData.kiipData = new ValvobexApplicationData.ValvobexKiipData();
							JSONObject kiipObj = appDataObj.getJSONObject("kiipData");
							applicationData.kiipData.feedback = kiipObj.optBoolean("feedback", false);
							applicationData.kiipData.like = kiipObj.optBoolean("like", false);
							applicationData.kiipData.connect = kiipObj.optBoolean("connect", false);
							applicationData.kiipData.follow = kiipObj.optBoolean("follow", false);
							applicationData.kiipData.rate = kiipObj.optBoolean("rate", false);
						}
						// The presence of bannerData alone turns bannerEnabled on. Each timing
						// field then has its own default, for example changeInterval 8,
						// closeInterval 7 and position 1.
						JSONObject bannerObj = appDataObj.optJSONObject("bannerData");
						if (bannerObj != null) {
							applicationData.bannerEnabled = true;
							applicationData.bannerData = new ValvobexApplicationData.ValvobexBannerData();
							applicationData.bannerData.showInterval = (float) bannerObj.optDouble("showInterval", 1000);
							applicationData.bannerData.changeInterval = (float) bannerObj.optDouble("changeInterval", 8);
							applicationData.bannerData.closeInterval = (float) bannerObj.optDouble("closeInterval", 7);
							applicationData.bannerData.entry = bannerObj.optBoolean("entry", false);
							applicationData.bannerData.entryInterval = (float) bannerObj.optDouble("entryInterval", 3);
							applicationData.bannerData.position = bannerObj.optInt("position", 1);
						}
						else {
							applicationData.bannerEnabled = false;
						}
						applicationData.overrideStrings = appDataObj.optBoolean("overrideStrings", false);
						applicationData.chatroomTopNewest = appDataObj.optBoolean("chatroomTopNewest", true);
						applicationData.limitRadarZoom = appDataObj.optBoolean("limitRadarZoom", false);
						applicationData.fixedTopicsOrder = appDataObj.optBoolean("fixedTopicsOrder", false);
						applicationData.physicalReward = appDataObj.optBoolean("physicalReward", true);
						applicationData.physicalRewardThreshold = appDataObj.optInt("physicalRewardThreshold", 40);
						applicationData.appReward = appDataObj.optBoolean("appReward", true);
						applicationData.appRewardQuizThreshold = appDataObj.optInt("appRewardQuizThreshold", 25);
						applicationData.privacyPolicy = appDataObj.optString("privacyPolicy");
						applicationData.termsOfUse = appDataObj.optString("termsOfUse");
						JSONObject adDataObj = appDataObj.optJSONObject("adData");
						// Without adData, both native ad limits are 0.
						if (adDataObj != null) {
							applicationData.nativeAdsDisplayedInTimeFrame = adDataObj.optInt("numAdsInTimeFrame", 0);
							applicationData.nativeAdsTimeFrame = adDataObj.optInt("timeFrame", 0);
						}
						else {
							applicationData.nativeAdsDisplayedInTimeFrame = 0;
							applicationData.nativeAdsTimeFrame = 0;
						}
						listener.gotApplicationData(applicationData);
					}
					
				}

				else if (type == ResponseType.GET_ONE_FEED) {
					// The single entry may come back from parseOneFeed as null and is passed on as
					// null.
					JSONObject messageObj = json.getJSONObject("feed");
					ValvobexFeedMessage message = parseOneFeed(messageObj);
					listener.gotOneFeed(message);
				}
				
				else if (type == ResponseType.GET_CHATROOM_DATA) {
					int topicId = json.getInt("topicId");
					int nComments = json.getInt("nComments");
					listener.gotChatroomData(topicId, nComments);
				}
				
				else if (type == ResponseType.GET_STICKER_PACKS) {
					// stickerPacks is required, and each pack needs id, icon and stickers or the
					// whole reply fails.
					JSONArray stickerPacksArr = json.getJSONArray("stickerPacks");
					List<ValvobexStickerPack> stickerPacks = new ArrayList<ValvobexStickerPack>();
					for (int i = 0; i < stickerPacksArr.length(); i++) {
						JSONObject stickerPackObj = (JSONObject) stickerPacksArr.get(i);
						ValvobexStickerPack stickerPack = parseStickerPack(stickerPackObj);
						if (stickerPack != null)
							stickerPacks.add(stickerPack);
					}
					listener.gotStickerPacks(stickerPacks);
				}
				
				else if (type == ResponseType.GET_STICKER_PACK) {
					JSONObject stickerPackObj = json.getJSONObject("stickerPack");
					ValvobexStickerPack stickerPack = parseStickerPack(stickerPackObj);
					listener.gotStickerPack(stickerPack);
				}

				else if (type == ResponseType.GET_LIKES) {
					// The whole reply is the like object itself, not a nested key.
					ValvobexLikeObject likeObject = parseOneLike(json);
					listener.gotLikes(likeObject);
				}

				else if (type == ResponseType.GET_USERS) {
					// Each entry goes through parseUser, which also updates the shared
					// ValvobexUserRepository copy of that user.
					JSONArray usersArr = json.getJSONArray("users");
					List<ValvobexUser> users = new ArrayList<ValvobexUser>();
					for (int i = 0; i < usersArr.length(); i++) {
						JSONObject userObj = (JSONObject) usersArr.get(i);
						ValvobexUser user = parseUser(userObj);
						if (user != null)
							users.add(user);
					}
					listener.gotUsers(users);
				}
				
				else if (type == ResponseType.GET_SCORES) {
					// Both arrays are required, and every score needs position, score and a user
					// object.
					JSONArray topArr = json.getJSONArray("topScores");
					List<ValvobexScore> topScores = new ArrayList<ValvobexScore>();
					for (int i = 0; i < topArr.length(); i++) {
						JSONObject scoreObj = (JSONObject) topArr.get(i);
						ValvobexScore score = parseScore(scoreObj);
						topScores.add(score);
					}
					
					JSONArray userArr = json.getJSONArray("userArea");
					List<ValvobexScore> userArea = new ArrayList<ValvobexScore>();
					for (int i = 0; i < userArr.length(); i++) {
						JSONObject scoreObj = (JSONObject) userArr.get(i);
						ValvobexScore score = parseScore(scoreObj);
						userArea.add(score);
					}
					
					listener.gotScores(topScores, userArea);
				}

				else if (type == ResponseType.GET_APPS) {
					JSONArray appsArr = json.getJSONArray("apps");
					List<ValvobexAppAd> appAds = new ArrayList<ValvobexAppAd>();
					for (int i = 0; i < appsArr.length(); i++) {
						JSONObject appAdObj = (JSONObject) appsArr.get(i);
						ValvobexAppAd appAd = parseAppAd(appAdObj);
						if (appAd != null)
							appAds.add(appAd);
					}
					listener.gotAppAds(appAds);
				}
				
				else if (type == ResponseType.GET_APPS_1) {
					// A false or absent validResponse skips the callback entirely, so the caller
					// hears nothing for that request.
					boolean valid = json.optBoolean("validResponse", false);
					if (valid) {
						JSONArray appsArr = json.getJSONArray("adsDetails");
						List<ValvobexAppAd> appAds = new ArrayList<ValvobexAppAd>();
						for (int i = 0; i < appsArr.length(); i++) {
							JSONObject appAdObj = (JSONObject) appsArr.get(i);
							ValvobexAppAd appAd = parseAppAd1(appAdObj);
							if (appAd != null)
								appAds.add(appAd);
						}
						listener.gotAppAds(appAds);
					}
				}

				else if (type == ResponseType.GET_USER) {
					Date serverTime = null;
					// serverTime is optional. When present it must match yyyy-MM-dd HH:mm:ss, or a
					// ParseException sends the reply to onError.
					String serverTimeStr = json.optString("serverTime");
					if ((serverTimeStr != null) && !serverTimeStr.equals("")) {
						serverTime = simpleDateFormat.parse(serverTimeStr);
					}
					JSONObject userObj = json.getJSONObject("user");
					ValvobexUser user = parseUser(userObj);
					listener.gotUser(user, serverTime);
				}
				
				else if (type == ResponseType.NONE) {
					if (listener != null) {
						listener.onDone();
					}
				}
				
				else if (type == ResponseType.GET_ID) {
					// id is required; a reply without it reaches onError instead of gotId.
					int id = json.getInt("id");
					if (listener != null) {
						listener.gotId(id);
					}
				}

				else if (type == ResponseType.GET_CHATS) {
					JSONArray chatsArr = json.getJSONArray("chats");
					List<ValvobexChat> chats = new ArrayList<ValvobexChat>();
					for (int i = 0; i < chatsArr.length(); i++) {
						JSONObject chatObj = (JSONObject) chatsArr.get(i);
						ValvobexChat chat = parseOneChat(chatObj);
						// A chat is kept only if at least one of its messages passed
						// parseOneMessage's filtering.
						if ((chat != null) && (chat.messages.size() != 0))
							chats.add(chat);
					}
					listener.gotChats(chats);
				}

				else if (type == ResponseType.GET_QUIZZES) {
					JSONArray quizzesArr = json.optJSONArray("quizzes");
					List<ValvobexQuiz> quizzes = new ArrayList<ValvobexQuiz>();
					for (int i = 0; i < quizzesArr.length(); i++) {
						JSONObject obj = (JSONObject) quizzesArr.get(i);
						ValvobexQuiz quiz = parseQuiz(obj);
						quizzes.add(quiz);
					}
					// unlockAllQuizzesCoins defaults to 0 when absent.
					Integer unlockAllQuizzesCoins = json.optInt("unlockAllQuizzesCoins");
					listener.gotQuizzes(quizzes, unlockAllQuizzesCoins);
				}
				
				else if (type == ResponseType.GET_QUIZ) {
					JSONObject quizObj = json.getJSONObject("quiz");
					ValvobexQuiz quiz = parseQuiz(quizObj);
					listener.gotQuiz(quiz);
				}

				else if (type == ResponseType.GET_TOPICS) {
					// changeNumber and topics are both required and reach gotTopics together.
					int changeNumber = json.getInt("changeNumber");
					JSONArray topicsArr = json.getJSONArray("topics");
					List<ValvobexTopic> topics = new ArrayList<ValvobexTopic>();
					for (int i = 0; i < topicsArr.length(); i++) {
						JSONObject topicObj = (JSONObject) topicsArr.get(i);
						ValvobexTopic topic = parseOneTopic(topicObj);
						topics.add(topic);
					}
					listener.gotTopics(changeNumber, topics);
				}

				else if (type == ResponseType.GET_CHAT) {
					JSONObject chatObj = json.getJSONObject("chat");
					ValvobexChat chat = parseOneChat(chatObj);
					listener.gotChat(chat);
				}
				
				else if (type == ResponseType.GET_TOPIC) {
					JSONObject topicObj = json.getJSONObject("topic");
					ValvobexTopic topic = parseOneTopic(topicObj);
					
					// ads stays null when the reply has no ads array, which the listener can tell
					// apart from an empty list.
					JSONArray adsArray = json.optJSONArray("ads");
					List<ValvobexAdPlacement> ads = null;
					if (adsArray != null) {
						ads = new ArrayList<ValvobexAdPlacement>();
						for (int i = 0; i < adsArray.length(); i++) {
							JSONObject adObj = (JSONObject) adsArray.get(i);
							ValvobexAdPlacement ad = parseOneAdPlacement(adObj);
							ads.add(ad);
						}
					}
					listener.gotTopic(topic, ads);
				}

				else if (type == ResponseType.UPDATE) {
					// These counters default to 0 when absent; messages, feed2, likes, topics and
					// topic are each optional.
					Integer nFollowers = json.optInt("numFollowers");
					Float score = (float) json.optDouble("score", 0);
					Integer coins = json.optInt("coins", 0);
					
					JSONArray messagesArr = json.optJSONArray("messages");
					List<ValvobexMessage> messages = null;
					// Each maximum starts at -1 and rises to the largest id seen: messages with
					// change numbers 12, 15 and 14 give 15. An absent or empty array keeps -1, and
					// the list then stays null or empty.
					int maxMessagesChangeNumber = -1;
					if (messagesArr != null) {
						messages = new ArrayList<ValvobexMessage>();
						for (int i = 0; i < messagesArr.length(); i++) {
							JSONObject messageObj = (JSONObject) messagesArr.get(i);
							ValvobexMessage message = parseOneMessage(messageObj);
							if (message != null) {
								if (maxMessagesChangeNumber < message.messageId)
									maxMessagesChangeNumber = message.messageId;
								messages.add(message);
							}
						}
					}
					
					JSONArray feedArr = json.optJSONArray("feed2");
					List<ValvobexFeedMessage> feedMessages = null;
					int maxFeedChangeNumber = -1;
					if (feedArr != null) {
						feedMessages = new ArrayList<ValvobexFeedMessage>();
						for (int i = 0; i < feedArr.length(); i++) {
							JSONObject messageObj = (JSONObject) feedArr.get(i);
							ValvobexFeedMessage message = parseOneFeed(messageObj);
							if (message != null) {
								// For feed entries, the id key, stored as resendId, is the change
								// number tracked.
								if (maxFeedChangeNumber < message.resendId)
									maxFeedChangeNumber = message.resendId;
								feedMessages.add(message);
							}
						}
					}
					
					JSONArray likesArr = json.optJSONArray("likes");
					List<ValvobexLikeObject> likes = null;
					int maxLikesChangeNumber = -1;
					if (likesArr != null) {
						likes = new ArrayList<ValvobexLikeObject>();
						for (int i = 0; i < likesArr.length(); i++) {
							JSONObject likeObj = (JSONObject) likesArr.get(i);
							ValvobexLikeObject like = parseOneLike(likeObj);
							if (like != null) {
								if (maxLikesChangeNumber < like.changeNumber)
									maxLikesChangeNumber = like.changeNumber;
								likes.add(like);
							}
						}
					}
					
					JSONObject topicsUpdateObj = json.optJSONObject("topics");
					List<ValvobexTopic> topics = null;
					int topicsChangeNumber = -1;
					if (topicsUpdateObj != null) {
						// topicsChangeNumber comes from the topics object itself, not from its
						// entries, and is 0 when the object lacks it.
						topicsChangeNumber = topicsUpdateObj.optInt("changeNumber");
						JSONArray topicsArr = topicsUpdateObj.optJSONArray("topics");
						if (topicsArr != null) {
							topics = new ArrayList<ValvobexTopic>();
							for (int i = 0; i < topicsArr.length(); i++) {
								JSONObject topicObj = (JSONObject) topicsArr.get(i);
								ValvobexTopic topic = parseOneTopic(topicObj);
								if (topic != null)
									topics.add(topic);
							}
						}
					}
					
					JSONObject topicUpdateObj = json.optJSONObject("topic");
					ValvobexTopic topic = null;
					int topicChangeNumber = -1;
					if (topicUpdateObj != null) {
						JSONObject topicObj = topicUpdateObj.optJSONObject("topic");
						if (topicObj != null) {
							topic = parseOneTopic(topicObj);
							// The single topic's changeNumber, which parseOneTopic sets to -1 when
							// absent, is passed back as topicChangeNumber.
							topicChangeNumber = topic.changeNumber;
						}
					}
					
					listener.gotUpdate(messages, maxMessagesChangeNumber, feedMessages, maxFeedChangeNumber, likes, maxLikesChangeNumber, topics, topicsChangeNumber, topic, topicChangeNumber, nFollowers, coins, score);
				}
			} catch (JSONException e) {
				// Both exception kinds end in handleError, so the listener gets onError carrying
				// the exception message.
				ValvobexLogger.e("Cannot parse response");
				handleError(jFetcher, e);
			} catch (ParseException e) {
				ValvobexLogger.e("Cannot parse response (time)");
				handleError(jFetcher, e);
			}
		}		
	}


	/**
	 * Reads position and type with optInt, so an empty object gives 0 for both; nothing here can
	 * throw.
	 */
	private ValvobexAdPlacement parseOneAdPlacement(JSONObject adObj) {
		ValvobexAdPlacement adPlacement = new ValvobexAdPlacement();
		adPlacement.position = adObj.optInt("position");
		adPlacement.type = adObj.optInt("type");
		return adPlacement;
	}


	/**
	 * id, icon and stickers are required; title, subtitle and productId fall back to empty
	 * strings. Stickers are parsed one by one with parseSticker.
	 */
	private ValvobexStickerPack parseStickerPack(JSONObject stickerPackObj) throws JSONException {
		ValvobexStickerPack pack = new ValvobexStickerPack();
		pack.id = stickerPackObj.getInt("id");
		pack.title = stickerPackObj.optString("title");
		pack.subtitle = stickerPackObj.optString("subtitle");
		pack.icon = stickerPackObj.getString("icon");
		pack.productId = stickerPackObj.optString("productId");
		
		JSONArray stickersArr = stickerPackObj.getJSONArray("stickers");
		pack.stickers = new ArrayList<ValvobexSticker>();
		for (int i = 0; i < stickersArr.length(); i++) {
			JSONObject stickerObj = (JSONObject) stickersArr.get(i);
			ValvobexSticker sticker = parseSticker(stickerObj);
			if (sticker != null)
				pack.stickers.add(sticker);
		}
		
		return pack;
	}


	/**
	 * Each sticker needs a url; nothing else is read.
	 */
	private ValvobexSticker parseSticker(JSONObject stickerObj) throws JSONException {
		ValvobexSticker sticker = new ValvobexSticker();
		sticker.url = stickerObj.getString("url");
		return sticker;
	}


	/**
	 * getJSONObject throws when user is absent, so every score that parses carries a parsed user.
	 */
	private ValvobexScore parseScore(JSONObject scoreObj) throws JSONException {
		ValvobexScore score = new ValvobexScore();
		score.position = scoreObj.getInt("position");
		score.score = (float) scoreObj.getDouble("score");
		JSONObject userObj = scoreObj.getJSONObject("user");
		if (userObj != null)
			score.user = parseUser(userObj);
		return score;
	}


	/**
	 * questions and reserves are optional and are left unset when absent; both are parsed with
	 * parseQuestion. id is required, the name and description fall back to empty strings, and
	 * locked and coins default to false and 0.
	 */
	private ValvobexQuiz parseQuiz(JSONObject obj) throws JSONException {
		ValvobexQuiz quiz = new ValvobexQuiz();
		JSONArray questionsArr = obj.optJSONArray("questions");
		if (questionsArr != null) {
			quiz.questions = new ArrayList<ValvobexQuiz.ValvobexQuestion>();
			for (int j = 0; j < questionsArr.length(); j++) {
				JSONObject questionObj = (JSONObject) questionsArr.get(j);
				ValvobexQuiz.ValvobexQuestion question = parseQuestion(questionObj);
				quiz.questions.add(question);
			}
		}
		JSONArray reservesArr = obj.optJSONArray("reserves");
		if (reservesArr != null) {
			quiz.reserves = new ArrayList<ValvobexQuiz.ValvobexQuestion>();
			for (int j = 0; j < reservesArr.length(); j++) {
				JSONObject questionObj = (JSONObject) reservesArr.get(j);
				ValvobexQuiz.ValvobexQuestion question = parseQuestion(questionObj);
				quiz.reserves.add(question);
			}
		}
		quiz.id = obj.getInt("id");
		quiz.name = obj.optString("name");
		quiz.description = obj.optString("description");
		quiz.level = obj.optInt("level");
		quiz.isLocked = obj.optBoolean("locked", false);
		quiz.coins = obj.optInt("coins", 0);
		return quiz;
	}


	/**
	 * Answers are appended to the question's own answers list. id and the question text are
	 * required; level, score, timeBonus and timeLimit default to 0.
	 */
	private ValvobexQuiz.ValvobexQuestion parseQuestion(JSONObject obj) throws JSONException {
		ValvobexQuiz.ValvobexQuestion question = new ValvobexQuiz.ValvobexQuestion();
		JSONArray answersArr = obj.optJSONArray("answers");
		if (answersArr != null) {
			for (int j = 0; j < answersArr.length(); j++) {
				JSONObject answerObj = (JSONObject) answersArr.get(j);
				ValvobexQuiz.ValvobexQuestion.ValvobexAnswer answer = parseAnswer(answerObj);
				question.answers.add(answer);
			}
		}
		question.id = obj.getInt("id");
		question.question = obj.getString("question");
		question.level = obj.optInt("level");
		question.score = obj.optInt("score");
		question.timeBonus = obj.optInt("timeBonus");
		question.timeLimit = obj.optInt("timeLimit");
		return question;
	}


	/**
	 * id and answer text are required; hits defaults to 0 and correct to false.
	 */
	private ValvobexQuiz.ValvobexQuestion.ValvobexAnswer parseAnswer(JSONObject obj) throws JSONException {
		ValvobexQuiz.ValvobexQuestion.ValvobexAnswer answer = new ValvobexQuiz.ValvobexQuestion.ValvobexAnswer();
		answer.id = obj.getInt("id");
		answer.answer = obj.getString("answer");
		answer.hits = obj.optInt("hits");
		answer.correct = obj.optBoolean("correct");
		return answer;
	}


	/**
	 * Builds one like record and stamps it with this app's id from ValvobexPreferences rather than
	 * a value from the reply. The liked thing may be a feed message, a topic or a plain object
	 * string, each parsed only when present.
	 */
	private ValvobexLikeObject parseOneLike(JSONObject likeObj) throws ParseException, JSONException {
		ValvobexLikeObject like = new ValvobexLikeObject();
		like.appId = ValvobexPreferences.appId;
		
		JSONArray usersArr = likeObj.optJSONArray("users");
		if (usersArr != null) {
			// The list is created only for a non-empty array, so an empty users array leaves users
			// unset.
			if (usersArr.length() > 0) {
				like.users = new ArrayList<ValvobexUser>();
			}
			for (int j = 0; j < usersArr.length(); j++) {
				JSONObject userObj = (JSONObject) usersArr.get(j);
				ValvobexUser user = parseUser(userObj);
				like.users.add(user);
			}
		}
		
		JSONObject feedMessageObj = likeObj.optJSONObject("feedMessage");
		if (feedMessageObj != null) 
			like.feedMessage = parseOneFeed(feedMessageObj);
		
		JSONObject topicObj = likeObj.optJSONObject("topic");
		if (topicObj != null)
			like.topic = parseOneTopic(topicObj);
		
		like.data = likeObj.optString("object");
		like.description = likeObj.optString("desc");
		String typeStr = likeObj.optString("type");
		// Type names must match exactly; an unknown or empty type leaves like.type as the object
		// was created.
		if (typeStr != null) {
			if (typeStr.equals("VIDEO"))
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.VIDEO;
			else if (typeStr.equals("IMAGE"))
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.IMAGE;
			else if (typeStr.equals("OTHER"))
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.OTHER;
			else if (typeStr.equals("POST"))
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.POST;
			else if (typeStr.equals("TOPIC"))
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.TOPIC;
			else if (typeStr.equals("COMMENT"))
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.COMMENT;
		}
		// time is optional; a present value must use yyyy-MM-dd HH:mm:ss, or the ParseException
		// ends the whole reply in onError.
		String timeStr = likeObj.optString("time");
		if (timeStr != null && !timeStr.equals(""))
			like.time = simpleDateFormat.parse(timeStr);
		like.changeNumber = likeObj.optInt("changeNumber");
		like.objectId = likeObj.optInt("objectId");
		like.numLikes = likeObj.optInt("numLikes");
		like.isLike = likeObj.optBoolean("isLike");
		
		return like;
	}


	/**
	 * Decodes an ad from the server's own apps list and marks it vendor 0. id, name, icon, price,
	 * isFree and rating are required.
	 */
	private ValvobexAppAd parseAppAd(JSONObject appAdObj) throws ParseException, JSONException {
		ValvobexAppAd appAd = new ValvobexAppAd();
		appAd.vendor = 0;
		appAd.id = appAdObj.getInt("id");
		appAd.name = appAdObj.getString("name");
		appAd.icon = appAdObj.getString("icon");
		appAd.price = appAdObj.getString("price");
		appAd.isFree = appAdObj.getBoolean("isFree");
		appAd.category = appAdObj.optString("category");
		appAd.developer = appAdObj.optString("developer");
		appAd.rating = (float) appAdObj.getDouble("rating");
		appAd.url = appAdObj.optString("url");
		return appAd;
	}
	
	
	/**
	 * Decodes an ad from the app exchange reply and marks it vendor 1. Every field is optional.
	 * The string null, which optString returns for a JSON null, is turned back into a real null
	 * for name, developer, category, price and description.
	 */
	private ValvobexAppAd parseAppAd1(JSONObject appAdObj) throws ParseException, JSONException {
		ValvobexAppAd appAd = new ValvobexAppAd();
		appAd.vendor = 1;
		appAd.icon = appAdObj.optString("imageUrl");
		appAd.name = appAdObj.optString("title");
		if ((appAd.name != null) && appAd.name.equals("null"))
			appAd.name = null;
		appAd.rating = (float) appAdObj.optDouble("rating", 0);
		// Only the first word of installs counts, with commas removed: "5,000 installs" gives
		// 5000. A first word that is not a plain integer is ignored, and installs keeps its
		// earlier value.
		String installs = appAdObj.optString("installs");
		if (installs != null) {
			String[] parts = installs.split(" ");
			if (parts.length > 0) {
				String numberStr = parts[0].replace(",", "");
				try {
					appAd.installs = Integer.parseInt(numberStr);
				}
				catch (Throwable e) {
					
				}
			}
		}
		appAd.developer = appAdObj.optString("developer");
		if ((appAd.developer != null) && appAd.developer.equals("null"))
			appAd.developer = null;
		appAd.category = appAdObj.optString("category");
		if ((appAd.category != null) && appAd.category.equals("null"))
			appAd.category = null;
		appAd.price = appAdObj.optString("price");
		if ((appAd.price != null) && appAd.price.equals("null"))
			appAd.price = null;
		// A missing or zero price marks the app as free; a nonzero price leaves isFree unset
		if (appAd.price == null)
			appAd.isFree = true;
		// A price that parses to zero, such as 0.00, marks the ad free; text that is not a number
		// is ignored.
		try {
			if ((appAd.price != null) && !appAd.price.equals("")) {
				Double priceNumber = Double.parseDouble(appAd.price);
				if (priceNumber == 0)
					appAd.isFree = true;
			}
		}
		catch (Throwable e) {
			
		}
		appAd.description = appAdObj.optString("description");
		if ((appAd.description != null) && appAd.description.equals("null"))
			appAd.description = null;
		// clickUrl becomes the click target and trackingUrl the impression url.
		appAd.url = appAdObj.optString("clickUrl");
		appAd.impressUrl = appAdObj.optString("trackingUrl");
		
		return appAd;
	}


	/**
	 * Turns one feed entry into a ValvobexFeedMessage, or returns null when its content type is
	 * not text/plain or text/image. sender and message are required; the other users and texts are
	 * optional.
	 */
	private ValvobexFeedMessage parseOneFeed(JSONObject messageObj) throws ParseException, JSONException {
		ValvobexFeedMessage message = new ValvobexFeedMessage();
		JSONObject senderObj = messageObj.getJSONObject("sender");
		ValvobexUser sender = parseUser(senderObj);
		// The sender is kept as an identifier built from the parsed user; the full user stays in
		// ValvobexUserRepository through parseUser.
		if (sender != null)
			message.senderIdentifier = new ValvobexUserIdentifier(sender);
		
		JSONObject otherUserObj = messageObj.optJSONObject("otherUser");
		if (otherUserObj != null) {
			ValvobexUser otherUser = parseUser(otherUserObj);
			if (otherUser != null) {
				message.otherUserIdentifier = new ValvobexUserIdentifier(otherUser);
			}
		}
		
		JSONArray resendersArr = messageObj.optJSONArray("resenders");
		if (resendersArr != null) {
			// As in parseOneLike, resenders is created only for a non-empty array.
			if (resendersArr.length() > 0) {
				message.resenders = new ArrayList<ValvobexUser>();
			}
			for (int j = 0; j < resendersArr.length(); j++) {
				JSONObject resenderObj = (JSONObject) resendersArr.get(j);
				ValvobexUser resender = parseUser(resenderObj);
				message.resenders.add(resender);
			}
		}
		
		JSONObject replyToUserObj = messageObj.optJSONObject("replyToUser");
		if (replyToUserObj != null)
			message.replyToUser = parseUser(replyToUserObj);
		message.externalLink = messageObj.optString("url");
		message.message = messageObj.getString("message");
		message.contentType = messageObj.optString("contentType");
		// A JSON null content type reads as the string null and counts as text/plain. An absent
		// key reads as an empty string, fails the check below, and the entry is dropped.
		if ((message.contentType == null) || message.contentType.equals("null"))
			message.contentType = "text/plain";
		if (!message.contentType.equals("text/plain") && !message.contentType.equals("text/image"))
			return null;
		message.messageType = messageObj.optInt("messageType");
		message.descImageUrl = messageObj.optString("descImageUrl");
		message.descText = messageObj.optString("descText");
		message.descSubText = messageObj.optString("descSubText");
		message.actionVerb = messageObj.optString("actionVerb");
		message.actionId = messageObj.optString("actionId");
		message.topicId = messageObj.optInt("topicId");
		message.topicTitle = messageObj.optString("topicTitle");
		message.numLikes = messageObj.optInt("numLikes");
		message.replyTo = messageObj.optInt("replyTo");
		// The entry's id is stored as resendId, which the UPDATE branch uses as the feed change
		// number.
		message.resendId = messageObj.optInt("id");
		message.resends = messageObj.optInt("resends");
		message.originalId = messageObj.optInt("originalId");
		String time = messageObj.optString("time");
		if (time != null && !time.equals(""))
			message.time = simpleDateFormat.parse(time);
		return message;
	}


	/**
	 * user and messages are required. Messages that parseOneMessage rejects are skipped, so a chat
	 * can end up empty, and the GET_CHATS branch then drops it.
	 */
	private ValvobexChat parseOneChat(JSONObject chatObj) throws ParseException, JSONException {
		JSONObject userObj = chatObj.getJSONObject("user");
		ValvobexChat chat = new ValvobexChat();
		ValvobexUser user = parseUser(userObj);
		if (user != null)
			chat.userIdentifier = new ValvobexUserIdentifier(user);
		chat.isSystem = chatObj.optBoolean("isSystem");
		JSONArray messagesArr = chatObj.getJSONArray("messages");
		for (int i = 0; i < messagesArr.length(); i++) {
			JSONObject messageObj = (JSONObject) messagesArr.get(i);
			ValvobexMessage message = parseOneMessage(messageObj);
			if (message != null)
				chat.messages.add(message);
		}			
		return chat;
	}


	/**
	 * Returns null for a comment without a user object, and parseOneTopic skips such comments. A
	 * JSON null text becomes a real null, and id and nLikes default to 0.
	 */
	private ValvobexTopic.Comment parseOneComment(JSONObject commentObj) throws JSONException, ParseException {
		ValvobexTopic.Comment comment = new ValvobexTopic.Comment();
		JSONObject userObj = commentObj.optJSONObject("user");
		if (userObj == null)
			return null;
		comment.user = parseUser(userObj);		
		comment.text = commentObj.optString("text");
		if ((comment.text == null) || comment.text.equals("null"))
			comment.text = null;
		comment.contentType = commentObj.optString("contentType");
		String time = commentObj.optString("time");
		if (time != null && !time.equals(""))
			comment.time = simpleDateFormat.parse(time);
		comment.id = commentObj.optInt("id", 0);
		comment.nLikes = commentObj.optInt("nLikes", 0);
		
		return comment;
	}


	/**
	 * Every field is optional. changeNumber defaults to -1 so that an absent value differs from 0.
	 * Without a comments array the topic returns early, with its comments collection untouched.
	 */
	private ValvobexTopic parseOneTopic(JSONObject topicObj) throws ParseException, JSONException {
		ValvobexTopic topic = new ValvobexTopic();
		
		topic.id = topicObj.optInt("id");
		topic.nComments = topicObj.optInt("nComments", 0);
		topic.nLikes = topicObj.optInt("nLikes", 0);
		topic.removed = topicObj.optBoolean("removed", false);
		topic.changeNumber = topicObj.optInt("changeNumber", -1);
		
		JSONObject userObj = topicObj.optJSONObject("user");
		if (userObj != null)
			topic.user = parseUser(userObj);
		
		topic.text = topicObj.optString("text");
		if ((topic.text == null) || topic.text.equals("null"))
			topic.text = null;
		String time = topicObj.optString("time");
		if (time != null && !time.equals(""))
			topic.time = simpleDateFormat.parse(time);
		topic.title = topicObj.optString("title");
		if ((topic.title == null) || topic.title.equals("null"))
			topic.title = null;
		topic.photoUrl = topicObj.optString("photoUrl");
		if ((topic.photoUrl == null) || topic.photoUrl.equals("null"))
			topic.photoUrl = null;
		topic.contentType = topicObj.optString("contentType");
		if ((topic.contentType == null) || topic.contentType.equals("null"))
			topic.contentType = "text/plain";
		
		JSONArray commentsArr = topicObj.optJSONArray("comments");
		if (commentsArr == null)
			return topic;
		
		for (int i = 0; i < commentsArr.length(); i++) {
			JSONObject commentObj = (JSONObject) commentsArr.get(i);
			ValvobexTopic.Comment comment = parseOneComment(commentObj);
			if (comment != null)
				topic.comments.add(comment);
		}

		return topic;
	}


	/**
	 * Accepts six content types: text/plain, text/image, text/html, text/link, sticker and image;
	 * anything else returns null. The changeNumber key becomes messageId, which the UPDATE branch
	 * uses as the messages change number.
	 */
	private ValvobexMessage parseOneMessage(JSONObject messageObj) throws JSONException, ParseException {
		ValvobexMessage message = new ValvobexMessage();
		ValvobexUser sender = parseUser(messageObj.getJSONObject("sender"));
		if (sender != null)
			message.senderIdentifier = new ValvobexUserIdentifier(sender);
		message.message = messageObj.getString("message");
		message.contentType = messageObj.optString("contentType");
		if ((message.contentType == null) || message.contentType.equals("null"))
			message.contentType = "text/plain";
		if (!message.contentType.equals("text/plain") && !message.contentType.equals("text/image") && !message.contentType.equals("text/html") &&
				!message.contentType.equals("text/link") && !message.contentType.equals("sticker") && !message.contentType.equals("image"))
			return null;
		message.messageId = messageObj.optInt("changeNumber");
		message.messageType = messageObj.optInt("messageType");
		message.isSystem = messageObj.optBoolean("isSystem");
		message.messageName = messageObj.optString("messageName", null);
		message.extraData = messageObj.optString("extraData", null);
		// A system message needs either extraData or a message text other than null; with neither,
		// it is dropped.
		if (message.isSystem && (message.extraData == null) && 
				((message.message == null) || message.message.equals("null")))
			return null;
		String time = messageObj.optString("time");
		if (time != null && !time.equals(""))
			message.time = simpleDateFormat.parse(time);
		return message;
	}


	/**
	 * Returns the shared user object for appId and userId from ValvobexUserRepository and
	 * overwrites its fields from the reply, so every holder of that user sees the change. appId
	 * and userId are required, since getString throws when either is absent.
	 */
	private ValvobexUser parseUser(JSONObject userObj) throws JSONException {
		ValvobexUser user;
		
		String appId = userObj.getString("appId");
		String userId = userObj.getString("userId");
		
		if ((appId == null) || (userId == null)) {			
			ValvobexLogger.e("Valvobex - parse user failed. appId or userId is null");
			return null;
		}
		
		boolean isIdentifier = userObj.optBoolean("isIdentifier", false);
		// For an identifier-only entry, an already cached user is returned untouched, so the bare
		// ids do not overwrite its stored profile with empty values.
		if (isIdentifier) {
			user = ValvobexUserRepository.instance.getUser(appId, userId);
			if (user != null)
				return user;
			user = ValvobexUserRepository.instance.getOrCreateUser(appId, userId);
		}
			
		user = ValvobexUserRepository.instance.getOrCreateUser(appId, userId);
		user.appId = appId;
		user.userId = userId;		
		// The opt calls give empty strings, 0 or NaN for absent keys, so every full parse replaces
		// the cached values even where the reply leaves them out.
		user.firstName = userObj.optString("firstName");
		user.lastName = userObj.optString("lastName");
		user.photoUrl = userObj.optString("photoUrl");
		user.email = userObj.optString("email");
		user.city = userObj.optString("city");
		user.state = userObj.optString("state");
		user.country = userObj.optString("country");
		user.zipcode = userObj.optString("zipcode");
		user.numFollowers = userObj.optInt("followers");
		user.numFollowing = userObj.optInt("following");
		user.numFeeds = userObj.optInt("feeds");		
		user.customString1 = userObj.optString("customString1");
		user.customString2 = userObj.optString("customString2");
		user.customString3 = userObj.optString("customString3");
		user.facebookId = userObj.optLong("facebookId");
		user.twitterId = userObj.optLong("twitterId");
		user.customFloat1 = userObj.optDouble("customFloat1");
		user.customFloat2 = userObj.optDouble("customFloat2");
		user.customFloat3 = userObj.optDouble("customFloat3");
		user.age = userObj.optInt("age");
		user.gender = userObj.optString("gender");
		user.data = userObj.optString("data");
		JSONObject locationObj = userObj.optJSONObject("location");
		// A location object must contain longitude and latitude; distance is optional and NaN when
		// absent.
		if (locationObj != null) {
			ValvobexLocation location = new ValvobexLocation();
			user.location = location;
			user.location.longitude = locationObj.getDouble("longitude");
			user.location.latitude = locationObj.getDouble("latitude");
			user.location.distance = locationObj.optDouble("distance");
		}
		user.isReported = userObj.optBoolean("isReported");
		user.isBlocked = userObj.optBoolean("isBlocked");
		user.isFavorite = userObj.optBoolean("isFavorite");
		user.coins = userObj.optInt("coins", 0);
		user.score = userObj.optInt("score", 0);
		
		JSONArray stickerPackIds = userObj.optJSONArray("stickerPackIds");
		// stickerPackIds is replaced only when the reply includes the array; otherwise the cached
		// list stays.
		if (stickerPackIds != null) {
			user.stickerPackIds = new ArrayList<Integer>();
			for (int i = 0; i < stickerPackIds.length(); i++) {
				user.stickerPackIds.add(stickerPackIds.getInt(i));
			}
		}
		
		return user;
	}


	/**
	 * Forwards the fetcher's network warning to the listener when one is set; no state here
	 * changes.
	 */
	@Override
	public void handleNetworkWarning(ValvobexJsonFetcher jFetcher) {
		if (listener != null) {
			listener.onNetworkWarning();
		}
	}


	/**
	 * Shared by fetch failures, by parse failures in handleResponse and by the upload handlers.
	 * The error is always logged; the listener then receives the exception message, which is null
	 * when e is null or carries no message.
	 */
	@Override
	public void handleError(ValvobexJsonFetcher jFetcher, Throwable e) {
		ValvobexLogger.e("Error fetching", e);
		
		if (listener != null) {
			String error = null;
			if (e != null)
				error = e.getMessage();
			
			listener.onError(error);
		}
	}

}
