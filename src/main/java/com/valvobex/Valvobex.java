package com.valvobex;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;

/**
 * The SDK object a host screen creates. It keeps the host activity, from which the SDK's own
 * views (for example ValvobexCommentButton) start their screens.
 */
public class Valvobex {

	/**
	 * The activation icons; ValvobexDisplayUtils.getIcon maps each to its drawable.
	 */
	public enum ValvobexIcon {
		THREE_DOTS_IN_CIRCLE,
		THREE_LINES,
		THREE_DOTS,
		PERSON,
	}

	/**
	 * The features whose badge changes are broadcast (ValvobexController.sendBadgeBroadcast).
	 */
	public enum ValvobexFeature {
		INBOX,
		ACTIVITY,
		CHAT_ROOMS,
		FIND_FRIENDS,
		RADAR,
	}

	/**
	 * The store the host app was built for; ValvobexPreferences.builtForStore is null for the
	 * default store. Purchase options that the store does not offer are hidden for AMAZON.
	 */
	public enum ValvobexBuiltForStore {
		AMAZON,
	}

	private Activity activity;

	public Valvobex(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Opens the signed-in user's own profile screen. Does nothing before the user data has
	 * arrived.
	 */
	public static void openMyProfile(Activity activity) {
		if (ValvobexPreferences.instance.user == null) {
			return;
		}
		Intent intent = new Intent(activity, ValvobexProfileActivity.class);
		intent.putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.instance.user));
		activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}
}
