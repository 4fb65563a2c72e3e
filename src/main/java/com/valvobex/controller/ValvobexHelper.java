/*
 * Static entry points for a host app: setting up Valvobex from an Activity, pushing feed actions
 * and scores to the server, and overriding server addresses and debug mode. Setup runs in a fixed
 * sequence: the main controller receives the Activity and is initialised together with the quiz
 * store, the welcome popup is prepared, and then every controller singleton is created. The
 * remaining methods hand their arguments on to ValvobexController, ValvobexConstants or a
 * ValvobexProtocolWrapper.
 */
package com.valvobex.controller;

import android.app.Activity;

import com.valvobex.ValvobexEventHandler;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.quiz.ValvobexQuizStoreController;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;

public class ValvobexHelper
{
	/**
	 * Initializes Valvobex with the given Activity.
	 * 
	 * @param activity Your initial Activity
	 * @param handler Use this class to handle the course of user interaction with Valvobex
	 */
	public static void init(Activity activity, ValvobexEventHandler handler)
	{
		internalInit(activity, handler);
		ValvobexController.instance.initWelcomePopup(activity);
		initInstances();
	}
	
	/**
	 * Instantiates the different controller classes.
	 */
	public static void initInstances()
	{
		// Reading each static instance field forces its class to be initialised now, on the
		// calling thread, instead of on first use. The feed controller, for one, creates its
		// Handler during that initialisation, so the Handler binds to this thread's Looper.
		ValvobexController.instance.getClass();
		ValvobexFeedController.instance.getClass();
		ValvobexChatroomController.instance.getClass();
		ValvobexInboxController.instance.getClass();
		ValvobexQuizStoreController.instance.getClass();
		ValvobexFriendsController.instance.getClass();
		ValvobexAppAdsController.instance.getClass();
		ValvobexSuggestionsController.instance.getClass();
	}
	
	private static void internalInit(Activity context, ValvobexEventHandler handler)
	{
		// The Activity is stored on the shared controller before either init call runs.
		ValvobexController.instance.context = context;
		ValvobexController.init(context, false, handler);
		ValvobexQuizStoreController.init(context, false);
	}
	
	/**
	 * A method to send an action to the Valvobex feed.
	 * 
	 * @param message The actual text in the feed item.
	 * @param descriptionImageUrl The URL to the picture associated with this description. Can be null.
	 * @param descriptionText The description text.
	 * @param descriptionSubText The description sub text.
	 * @param actionVerb The action verb.
	 * @param actionId The action id.
	 */
	public static void sendFeed(String message, String descriptionImageUrl, String descriptionText, String descriptionSubText, String actionVerb, String actionId)
	{
		// first, push the feed information to the server
		if (ValvobexPreferences.instance.shareActivities)
		{		
			// Nothing is sent unless the shareActivities preference is on, and addFeed runs before
			// the request. The wrapper has no listener, so the result is not reported back. A
			// content type of text/image is sent only when an image URL is given, otherwise null.
			ValvobexController.instance.addFeed();
			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(null);
			wrapper.sendFeed(message, descriptionImageUrl, 0, descriptionImageUrl == null ? null : "text/image", descriptionText, descriptionSubText, actionVerb, actionId);
		}
	}
	
	/**
	 * Sets the debug mode.
	 */
	public static void setDebugMode(boolean value)
	{
		ValvobexController.setDebugMode(value);
	}
	
	/**
	 * Allows to change the address of the server in use by Valvobex.
	 * 
	 * @param newServerAddress The address of the new server
	 */
	public static void setServerAddress(String newServerAddress)
	{
		ValvobexConstants.setServerAddress(newServerAddress);
	}
	
	/**
	 * Allows to change the address that the image uploads are posted to.
	 * 
	 * @param newUploadAddress The address of the upload server
	 */
	public static void setUploadAddress(String newUploadAddress)
	{
		ValvobexConstants.setUploadAddress(newUploadAddress);
	}
	
	/**
	 * Allows to change the address that a topic's native ad and the web banner are fetched from.
	 * 
	 * @param newNativeAdAddress The address of the native ad server
	 */
	public static void setNativeAdAddress(String newNativeAdAddress)
	{
		ValvobexConstants.setNativeAdAddress(newNativeAdAddress);
	}
	
	/**
	 * Allows to change the address of the ad exchange that the app tiles of vendor 1 come from.
	 * 
	 * @param newAppExchangeAddress The address of the ad exchange
	 */
	public static void setAppExchangeAddress(String newAppExchangeAddress)
	{
		ValvobexConstants.setAppExchangeAddress(newAppExchangeAddress);
	}
	
	/**
	 * A method to send the result of a game session.
	 * @param score The score the user received.
	 * @param level The level the score was reached in
	 */
	public static void setScore(int score, String level)
	{
		// Sent without a listener, so success or failure is not reported to the caller.
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(null);
		wrapper.setScore(score, level, 0);
	}
	
}
