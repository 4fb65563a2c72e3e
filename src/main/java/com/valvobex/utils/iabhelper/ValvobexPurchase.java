/*
 * Built only by the billing package from one entry of the service's "owned" list; missing fields
 * read as "" through optString.
 */
package com.valvobex.utils.iabhelper;

import org.json.JSONObject;

/**
 * An owned product as the billing service reports it, with the developer payload given when it
 * was bought ("" when none was given).
 */
public class ValvobexPurchase {
	private final String sku;
	private final String developerPayload;
	private final String originalJson;

	/**
	 * Reads "productId" and "developerPayload".
	 */
	ValvobexPurchase(JSONObject json) {
		sku = json.optString("productId");
		developerPayload = json.optString("developerPayload");
		// The full JSON text is kept only so toString can show it.
		originalJson = json.toString();
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "PurchaseInfo: " + originalJson;
	}
}
