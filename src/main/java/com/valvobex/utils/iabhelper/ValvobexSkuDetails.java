/*
 * Built only by the billing package from one entry of the service's "skus" list; a missing field
 * reads as "" through optString.
 */
package com.valvobex.utils.iabhelper;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A product as the billing service lists it: its SKU, its price as the store formats it, and its
 * title, for example "100 Coins (Game)". Kept in the preferences between runs.
 */
public class ValvobexSkuDetails implements Serializable {
	/**
	 * Every field is a String, so the object serializes with no further work.
	 */
	private final String sku;
	private final String price;
	private final String title;

	/**
	 * Reads "productId", "price" and "title".
	 */
	ValvobexSkuDetails(JSONObject json) {
		sku = json.optString("productId");
		price = json.optString("price");
		title = json.optString("title");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + sku + ", " + title + ", " + price;
	}
}
