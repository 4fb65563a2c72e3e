package com.valvobex.general;

/**
 * All the constants.
 */
public class ValvobexConstants {

	public final static String SERVER_ADDRESS = "https://srv1.game-scores.example/Server2/api";

	public final static String API_PREFIX = SERVER_ADDRESS + "?command=";

	public final static String LOG_TAG = "Valvobex";

	public static final String VALVOBEX_OWNER_USER_ID = "_OWNER";
	public static final String VALVOBEX_BUILD = "2.5.4";

	/**
	 * Defaults to API_PREFIX. setServerAddress replaces it at runtime, so requests should read
	 * getServerAddress rather than the constants.
	 */
	private static String serverAddress = API_PREFIX;
	public static String getServerAddress() {
		return serverAddress;
	}
	public static void setServerAddress(String newServerAddress) {
		serverAddress = newServerAddress;
	}

	/**
	 * Where the image uploads (savePhoto, sendImageMessage, addImageComment) are posted.
	 */
	private static String uploadAddress = "https://srv1.api-host.example/ApiServer2/api";
	public static String getUploadAddress() {
		return uploadAddress;
	}
	public static void setUploadAddress(String newUploadAddress) {
		uploadAddress = newUploadAddress;
	}

	/**
	 * Where a topic's native ad and the web banner are fetched (ValvobexAppAdsUtils.getApplovinUrl).
	 */
	private static String nativeAdAddress = "http://a.applovin.com/ad";
	public static String getNativeAdAddress() {
		return nativeAdAddress;
	}
	public static void setNativeAdAddress(String newNativeAdAddress) {
		nativeAdAddress = newNativeAdAddress;
	}

	/**
	 * Where the app tiles of vendor 1 are fetched (ValvobexProtocolWrapper.getApps1).
	 */
	private static String appExchangeAddress = "http://www.startappexchange.com/1.1/getads";
	public static String getAppExchangeAddress() {
		return appExchangeAddress;
	}
	public static void setAppExchangeAddress(String newAppExchangeAddress) {
		appExchangeAddress = newAppExchangeAddress;
	}
}
