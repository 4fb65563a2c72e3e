/*
 * Holds the SDK's state in one static instance that the whole SDK reads and writes directly. read
 * loads every stored field from a private SharedPreferences file; write puts the same keys back
 * and saves them with apply. The user, the app data and the product details are stored as
 * Java-serialized objects encoded in Base64. read must come first, because userInfo and the kept
 * context are null until then and write does nothing without them. The static connection checks
 * read instance.user and, for the full checks, also the agents' enabled flags.
 */
package com.valvobex.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.iabhelper.ValvobexSkuDetails;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's shared state. read() loads what must survive a restart from SharedPreferences, and
 * write() stores it again: the user ids and change numbers in userInfo, the cached user and app
 * data, the one-time flags and the settings the user chose. The liked sets and the new-message map are
 * saved by ValvobexUserInfo itself.
 */
public class ValvobexPreferences {
	private static final String PREFERENCES_NAME = "valvobex_preferences";

	/**
	 * The one instance the SDK uses; callers read and set its fields directly.
	 */
	public static ValvobexPreferences instance = new ValvobexPreferences();

	/**
	 * The host may set it before init; otherwise init takes valvobex.app.id from the properties.
	 */
	public static String appId;
	public static String packageName;

	/**
	 * Null until read() creates it.
	 */
	public ValvobexUserInfo userInfo;
	/**
	 * The signed-in user as last fetched; null until fetched or read back.
	 */
	public ValvobexUser user;
	/**
	 * The app data as last fetched; empty (changeNumber 0) until fetched or read back.
	 */
	public ValvobexApplicationData applicationData = new ValvobexApplicationData();
	/**
	 * This flag and the three below are stored under their own names, and a fresh install reads
	 * them back as false.
	 */
	public boolean everGotValvobexData;
	public boolean performed2_2Migration;
	public boolean welcomeDisplayed;
	public boolean everDisplayedValvobex;
	/**
	 * Whether the user's actions are posted to the feed; on until the user unticks it.
	 */
	public boolean shareActivities = true;
	/**
	 * Stored with the others, and false when it was never set.
	 */
	public boolean dontShowRadarOverlay;
	/**
	 * read replaces this list with the stored one, or with a new empty list when none can be read,
	 * so it is never null after read.
	 */
	public List<ValvobexSkuDetails> productDetails = new ArrayList<ValvobexSkuDetails>();
	/**
	 * Local minus server time in ms; 0 means unknown.
	 */
	public long timeDiff;
	/**
	 * Recomputed on every init, not stored.
	 */
	public boolean hasLocationPermissions;
	/**
	 * Set by the host when the app is built for a store other than Play; not stored.
	 */
	public Valvobex.ValvobexBuiltForStore builtForStore;

	/**
	 * Set by read and used by write; it is null until read runs.
	 */
	private Context context;

	/**
	 * Loads the stored state, creating userInfo on the first call. The context is kept for
	 * write().
	 */
	@SuppressWarnings("unchecked")
	public synchronized void read(Context context) {
		// Keeps the application context when one exists, so holding it here does not keep an
		// activity alive.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Created once and kept across later reads, which only overwrite its fields.
		if (userInfo == null) {
			userInfo = new ValvobexUserInfo(this.context);
		}
		SharedPreferences prefs = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		// Every absent key falls back to a default: null ids and tokens, change number 0 and false
		// flags. A first run therefore starts from nothing.
		userInfo.userId = prefs.getString("userId", null);
		userInfo.deviceId = prefs.getString("deviceId", null);
		userInfo.messagesChangeNumber = prefs.getInt("messagesChangeNumber", 0);
		userInfo.topicsChangeNumber = prefs.getInt("topicsChangeNumber", 0);
		userInfo.feedChangeNumber = prefs.getInt("feedChangeNumber", 0);
		userInfo.likesChangeNumber = prefs.getInt("likesChangeNumber", 0);
		userInfo.lastSeenFeedChangeNumber = prefs.getInt("lastSeenFeedChangeNumber", 0);
		userInfo.lastSeenLikesChangeNumber = prefs.getInt("lastSeenLikesChangeNumber", 0);
		userInfo.twitterAuthToken = prefs.getString("twitterAuthToken", null);
		userInfo.twitterAuthSecret = prefs.getString("twitterAuthSecret", null);
		userInfo.twitterDisplayName = prefs.getString("twitterDisplayName", null);
		userInfo.facebookFirstName = prefs.getString("facebookFirstName", null);
		userInfo.facebookLastName = prefs.getString("facebookLastName", null);
		userInfo.emailDisplayName = prefs.getString("emailDisplayName", null);
		userInfo.emailPhotoUrl = prefs.getString("emailPhotoUrl", null);
		userInfo.displayNewMessage = prefs.getBoolean("displayNewMessage", false);
		userInfo.playQuizOnMute = prefs.getBoolean("playQuizOnMute", false);

		// A missing or unreadable user stays null, while the app data and product details fall
		// back to new empty objects.
		user = (ValvobexUser) deserialize(prefs.getString("user", null));
		ValvobexApplicationData storedData = (ValvobexApplicationData) deserialize(prefs.getString("applicationData", null));
		applicationData = storedData != null ? storedData : new ValvobexApplicationData();
		List<ValvobexSkuDetails> storedDetails = (List<ValvobexSkuDetails>) deserialize(prefs.getString("productDetails", null));
		productDetails = storedDetails != null ? storedDetails : new ArrayList<ValvobexSkuDetails>();

		everGotValvobexData = prefs.getBoolean("everGotValvobexData", false);
		performed2_2Migration = prefs.getBoolean("performed2_2Migration", false);
		welcomeDisplayed = prefs.getBoolean("welcomeDisplayed", false);
		everDisplayedValvobex = prefs.getBoolean("everDisplayedValvobex", false);
		// Defaults to true, like the field itself, so sharing stays on until the user turns it
		// off.
		shareActivities = prefs.getBoolean("shareActivities", true);
		dontShowRadarOverlay = prefs.getBoolean("dontShowRadarOverlay", false);
		// 0 when never stored, which the field treats as unknown.
		timeDiff = prefs.getLong("timeDiff", 0);
	}

	/**
	 * Stores the current state. Does nothing before read(), which supplies the context.
	 */
	public synchronized void write() {
		// Without read there is no context to open the file with, so the call is logged and
		// nothing is stored.
		if (context == null || userInfo == null) {
			ValvobexLogger.e("ValvobexPreferences.write called before read");
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();

		editor.putString("userId", userInfo.userId);
		editor.putString("deviceId", userInfo.deviceId);
		editor.putInt("messagesChangeNumber", userInfo.messagesChangeNumber);
		editor.putInt("topicsChangeNumber", userInfo.topicsChangeNumber);
		editor.putInt("feedChangeNumber", userInfo.feedChangeNumber);
		editor.putInt("likesChangeNumber", userInfo.likesChangeNumber);
		editor.putInt("lastSeenFeedChangeNumber", userInfo.lastSeenFeedChangeNumber);
		editor.putInt("lastSeenLikesChangeNumber", userInfo.lastSeenLikesChangeNumber);
		editor.putString("twitterAuthToken", userInfo.twitterAuthToken);
		editor.putString("twitterAuthSecret", userInfo.twitterAuthSecret);
		editor.putString("twitterDisplayName", userInfo.twitterDisplayName);
		editor.putString("facebookFirstName", userInfo.facebookFirstName);
		editor.putString("facebookLastName", userInfo.facebookLastName);
		editor.putString("emailDisplayName", userInfo.emailDisplayName);
		editor.putString("emailPhotoUrl", userInfo.emailPhotoUrl);
		editor.putBoolean("displayNewMessage", userInfo.displayNewMessage);
		editor.putBoolean("playQuizOnMute", userInfo.playQuizOnMute);

		// A null user removes the stored key, so the next read gets null back.
		putObject(editor, "user", user);
		putObject(editor, "applicationData", applicationData);
		putObject(editor, "productDetails", productDetails);

		editor.putBoolean("everGotValvobexData", everGotValvobexData);
		editor.putBoolean("performed2_2Migration", performed2_2Migration);
		editor.putBoolean("welcomeDisplayed", welcomeDisplayed);
		editor.putBoolean("everDisplayedValvobex", everDisplayedValvobex);
		editor.putBoolean("shareActivities", shareActivities);
		editor.putBoolean("dontShowRadarOverlay", dontShowRadarOverlay);
		editor.putLong("timeDiff", timeDiff);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a read in this process right after sees the new values.
		editor.apply();
	}

	/**
	 * Stores an object Java-serialized as a Base64 string, or removes the key for null. If the
	 * object cannot be serialized, the stored value is kept.
	 */
	private static void putObject(SharedPreferences.Editor editor, String key, Object object) {
		if (object == null) {
			editor.remove(key);
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(object);
			// Closing flushes the stream, so the byte array holds the whole object before it is
			// encoded.
			oos.close();
			// NO_WRAP keeps the Base64 on one line; deserialize decodes with the same flag.
			editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		}
		catch (Exception e) {
			ValvobexLogger.e("Cannot store " + key, e);
		}
	}

	/**
	 * Reads a value stored by putObject; null for null or an unreadable value.
	 */
	private static Object deserialize(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Reverses putObject: decode the Base64, then deserialize; the caller casts the
			// result.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
			Object object = ois.readObject();
			ois.close();
			return object;
		}
		catch (Exception e) {
			// Any failure, such as a stored class whose serialVersionUID no longer matches, is
			// logged and read as null.
			ValvobexLogger.e("Cannot read stored value", e);
			return null;
		}
	}

	/**
	 * True when the user's account is linked to Facebook. This counts even when the Facebook
	 * agent is disabled.
	 */
	public static boolean isUserConnectedToFacebook() {
		ValvobexUser currentUser = instance.user;
		// A Facebook id of null or of 0 both count as not linked.
		return currentUser != null && currentUser.facebookId != null && currentUser.facebookId != 0L;
	}

	/**
	 * True when the user's account is linked to Twitter. This counts even when the Twitter agent
	 * is disabled.
	 */
	public static boolean isUserConnectedToTwitter() {
		ValvobexUser currentUser = instance.user;
		// A Twitter id of null or of 0 both count as not linked.
		return currentUser != null && currentUser.twitterId != null && currentUser.twitterId != 0L;
	}

	/**
	 * network is "facebook" or "twitter"; any other value gives false.
	 */
	public static boolean isUserConnectedTo(String network) {
		// The comparison is case-sensitive, so "Facebook" gives false.
		if ("facebook".equals(network)) {
			return isUserConnectedToFacebook();
		}
		if ("twitter".equals(network)) {
			return isUserConnectedToTwitter();
		}
		return false;
	}

	/**
	 * True when the account is linked to Facebook and the Facebook agent is enabled, so its
	 * friends and sharing can be used.
	 */
	public static boolean isConnectedToFacebook() {
		return isUserConnectedToFacebook() && ValvobexFacebookAgent.isEnabled();
	}

	/**
	 * True when the account is linked to Twitter and the Twitter agent is enabled.
	 */
	public static boolean isConnectedToTwitter() {
		return isUserConnectedToTwitter() && ValvobexTwitterAgent.isEnabled();
	}

	/**
	 * True when the account has an email address, i.e. it signed up with email.
	 */
	public static boolean isConnectedToEmail() {
		ValvobexUser currentUser = instance.user;
		// An empty string counts the same as no email.
		return currentUser != null && currentUser.email != null && !currentUser.email.equals("");
	}
}
