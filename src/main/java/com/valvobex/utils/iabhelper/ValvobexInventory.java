/*
 * The helper fills two maps keyed by SKU while it builds a query answer, using package-private
 * adders; callers can only read them.
 */
package com.valvobex.utils.iabhelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: details of the products asked about, and the products owned.
 */
public class ValvobexInventory {
	/**
	 * There is one entry per SKU; adding the same SKU again replaces the entry.
	 */
	private final Map<String, ValvobexSkuDetails> skuMap = new HashMap<String, ValvobexSkuDetails>();
	private final Map<String, ValvobexPurchase> purchaseMap = new HashMap<String, ValvobexPurchase>();

	/**
	 * Null when the SKU was not found.
	 */
	public ValvobexSkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	/**
	 * Null when the SKU is not owned.
	 */
	public ValvobexPurchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		// A copy is returned, so callers cannot change the inventory through it; the order is
		// whatever the HashMap gives.
		return new ArrayList<String>(purchaseMap.keySet());
	}

	/**
	 * Every SKU that has details.
	 */
	public List<String> getAllSkus() {
		return new ArrayList<String>(skuMap.keySet());
	}

	void addSkuDetails(ValvobexSkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	void addPurchase(ValvobexPurchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}
}
