/*
 * Reports ad impressions and clicks, opens clicked ads, draws star ratings and requests native
 * ads. Each report is a log event sent through a ValvobexProtocolWrapper with no listener. Its
 * text comes from one of two createLogLine variants: one for a known ValvobexAppAd, and one for
 * web banners that know only a position. getApplovinUrl builds the ad request address from stored
 * user, app and banner data, and getApplovinAd fetches it as JSON and turns the reply into a
 * ValvobexAppAd for the caller.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import org.json.JSONObject;

public class ValvobexAppAdsUtils {

	public static void impress(ValvobexAppAd adItem, int position) {

		String logReq = createLogLine(adItem, position);

		ValvobexProtocolWrapper sender = new ValvobexProtocolWrapper(null);
		sender.sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS, logReq);

		// When the ad carries its own impression URL, that URL is also requested in the background
		// with no response handler, in addition to the internal log.
		if (adItem.impressUrl != null) {

			new ValvobexUrlFetcher(adItem.impressUrl, null).start();

		}

	}

	/**
	 * The web variants log the banner vendor from application data instead of a concrete ad;
	 * impressVisibleWeb differs only in the log type.
	 */
	public static void impressWeb(int position) {

		String logReq = createLogLine(position);
		ValvobexProtocolWrapper sender = new ValvobexProtocolWrapper(null);
		sender.sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS, logReq);
	}

	public static void impressVisibleWeb(int position) {
		String logReq = createLogLine(position);
		ValvobexProtocolWrapper sender = new ValvobexProtocolWrapper(null);
		sender.sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS_VISIBLE,
				logReq);
	}

	/**
	 * Builds "VENDOR<vendor>_<id>", using the ad name when the id is zero, then adds "|position"
	 * for positions 1 and 2. For position 2 it also adds "|bannerData.position" when banner data
	 * exists; e.g. vendor 1, id 0, name "Foo", position 2, banner position 4 gives
	 * "VENDOR1_Foo|2|4". Any other position gives just "VENDOR1_Foo".
	 */
	private static String createLogLine(ValvobexAppAd adItem, int position) {

		String logReq = "";

		if (position == 2) {
			if (ValvobexPreferences.instance.applicationData != null
					&& ValvobexPreferences.instance.applicationData.bannerData != null) {
				logReq = "VENDOR"
						+ adItem.vendor
						+ "_"
						+ ((adItem.id == 0) ? adItem.name : adItem.id)
						+ "|"
						+ position
						+ "|"
						+ ValvobexPreferences.instance.applicationData.bannerData.position;
			} else {
				logReq = "VENDOR"
						+ adItem.vendor
						+ "_"
						+ ((adItem.id == 0) ? adItem.name : adItem.id) + "|"
						+ position;
			}
		} else if (position == 1) {
			logReq = "VENDOR" + adItem.vendor + "_"
					+ ((adItem.id == 0) ? adItem.name : adItem.id) + "|"
					+ position;
		} else {
			logReq = "VENDOR" + adItem.vendor + "_"
					+ ((adItem.id == 0) ? adItem.name : adItem.id);
		}

		return logReq;
	}

	/**
	 * Uses "none" in place of an ad id. Positions 1, 3 and 4 append "|position", and position 2
	 * also appends the banner position when it is available; e.g. banner vendor 3 at position 3
	 * gives "VENDOR3_none|3".
	 */
	private static String createLogLine(int position) {
		String logReq = "";
		if (position == 2) {
			if (ValvobexPreferences.instance.applicationData != null
					&& ValvobexPreferences.instance.applicationData.bannerData != null) {
				logReq = "VENDOR"
						+ ValvobexPreferences.instance.applicationData.bannerVendor
						+ "_none|" + position + "|"
						+ ValvobexPreferences.instance.applicationData.bannerData.position;
			} else {
				logReq = "VENDOR"
						+ ValvobexPreferences.instance.applicationData.bannerVendor
						+ "_none|" + position;
			}
		} else if (position == 1 || position == 3 || position == 4) {
			logReq = "VENDOR"
					+ ValvobexPreferences.instance.applicationData.bannerVendor
					+ "_none|" + position;
		} else {
			logReq = "VENDOR"
					+ ValvobexPreferences.instance.applicationData.bannerVendor
					+ "_none";
		}

		return logReq;
	}

	public static void click(Activity activity, ValvobexAppAd adItem,
			int position) {

		// The click is logged before the URL check, so it is counted even when there is nothing to
		// open.
		String logReq = createLogLine(adItem, position);
		ValvobexProtocolWrapper sender = new ValvobexProtocolWrapper(null);
		sender.sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK, logReq);

		if (adItem.url == null || adItem.url.equals("")) {
			return;
		}

		// Vendor 1 ads open in the in-app discovery screen, which receives the click and icon
		// URLs; any other vendor hands the URL to the system viewer.
		if (adItem.vendor == 1) {
			Intent newIntent = new Intent(activity,
					ValvobexAppDiscoveryActivity.class);

			newIntent.putExtra("clickUrl", adItem.url);
			newIntent.putExtra("iconUrl", adItem.icon);
			activity.startActivity(newIntent);
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(adItem.url)));
		}
	}

	public static void clickWeb(int position) {
		String logReq = createLogLine(position);
		ValvobexProtocolWrapper sender = new ValvobexProtocolWrapper(null);
		sender.sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK, logReq);
	}

	public static void setRating(LinearLayout ratingLayout, ValvobexAppAd adItem,
			boolean banner) {
		// A rating of zero or less hides the row but keeps its space, because INVISIBLE is used
		// rather than GONE.
		if (adItem.rating <= 0) {
			ratingLayout.setVisibility(View.INVISIBLE);
			return;
		}

		ratingLayout.setVisibility(View.VISIBLE);

		String half = "drawable/valvobex_apps_star_half";
		String full = "drawable/valvobex_apps_star_full";
		String empty = "drawable/valvobex_apps_star_empty";
		if (banner) {
			half = "drawable/valvobex_banner_star_half";
			full = "drawable/valvobex_banner_star_full";
			empty = "drawable/valvobex_banner_star_empty";
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Stars are rebuilt on each call, so a reused layout never holds more than five.
		ratingLayout.removeAllViewsInLayout();
		for (int i = 0; i < 5; i++) {
			ImageView iView = new ImageView(ratingLayout.getContext());
			iView.setLayoutParams(params);

			// Only exact half values produce a half star. For rating 3.5, stars 0 to 2 are full
			// (3.5 > i), star 3 is half (3.5 - 0.5 == 3) and star 4 is empty; rating 3 gives three
			// full stars and two empty ones.
			if (adItem.rating - 0.5 == i) {
				iView.setImageResource(ValvobexResources
						.getResourceId(half));
			} else if (adItem.rating > i) {
				iView.setImageResource(ValvobexResources
						.getResourceId(full));
			} else {
				iView.setImageResource(ValvobexResources
						.getResourceId(empty));
			}

			ratingLayout.addView(iView);
		}
	}

	public static String getApplovinUrl(String adUnit, String format) {

		String flagsParams = "";
		if (ValvobexPreferences.instance.user != null
				&& ValvobexPreferences.instance.user.gender != null
				&& !ValvobexPreferences.instance.user.gender.equals("")) {
			flagsParams = "&gender="
					+ ValvobexPreferences.instance.user.gender.toLowerCase();
		}

		String dimensions = "&size=BANNER";
		// The interstitial size is requested only for HTML ads while the banner is configured at
		// position 4; every other case asks for banner size.
		if (format.equals("html")
				&& ValvobexPreferences.instance.applicationData != null
				&& ValvobexPreferences.instance.applicationData.bannerData != null
				&& ValvobexPreferences.instance.applicationData.bannerData.position == 4) {
			dimensions = "&size=INTER";
		}

		// A non-empty ad unit is put before the app id with a hyphen, e.g. unit "top" and app id
		// "123" give package_name=top-123; a null or empty unit leaves just the app id.
		if (adUnit == null || adUnit.equals("")) {
			adUnit = "";
		} else {
			adUnit += "-";
		}

		String url = ValvobexConstants.getNativeAdAddress() + "?sdk_key="
				+ "YOUR_APPLOVIN_SDK_KEY"
				+ "&package_name=" + adUnit + ValvobexPreferences.appId
				+ "&format=" + format + "&platform=android" + dimensions
				+ "&hadid="
				+ ValvobexController.instance.getAndroidIdHash() + flagsParams;

		return url;
	}

	public static interface ValvobexAppAdListener {
		public void gotAppAd(ValvobexAppAd adItem);
	}

	public static void getApplovinAd(String adUnit,
			final ValvobexAppAdListener listener) {
		String url = getApplovinUrl(adUnit, "json");

		ValvobexJsonFetcher ajax = new ValvobexJsonFetcher(url,
				new ValvobexJsonResponseHandler() {

					@Override
					public void handleResponse(ValvobexJsonFetcher fetcher,
							JSONObject response) {

						ValvobexAppAd ad = new ValvobexAppAd();
						// optString returns an empty string for a missing key, so these ad fields
						// are never null here.
						ad.html = response.optString("html");
						ad.url = response.optString("redirect_url");
						if (listener != null) {
							listener.gotAppAd(ad);
						}
					}

					// Warnings and errors are ignored, so the listener is called only after a
					// successful response.
					@Override
					public void handleNetworkWarning(ValvobexJsonFetcher fetcher) {
					}

					@Override
					public void handleError(ValvobexJsonFetcher fetcher,
							Throwable t) {
					}
				});

		ajax.start();
	}
}
