/*
 * The state of the device's billing service lives in one static JSON object shared by every
 * helper, and each operation reads or changes it. startSetup must succeed first: setupDone and a
 * non-null service together decide readiness, and readiness is checked when the work runs, not
 * when it is asked for. Queries and consumes are posted to the main-looper handler and counted in
 * asyncOperations until their answer goes out. A purchase stores its request code and listener,
 * builds the Intent a purchase screen would return, and sends it through handleActivityResult. A
 * purchase adds an entry to "owned", and consuming it removes that entry.
 */
package com.valvobex.utils.iabhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Play in-app billing service for the coin and sticker stores. No billing service
 * is available to this build: setup fails with a billing-unavailable result, so nothing can be
 * queried or bought and no purchase is ever owned. Only a test's own setBillingService call puts a
 * service in its place. Every answer comes back on the main thread, after the call returns.
 */
public class ValvobexIabHelper {
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(ValvobexIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(ValvobexIabResult result, ValvobexInventory inv);
	}

	/**
	 * info is null unless the result is a success.
	 */
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(ValvobexIabResult result, ValvobexPurchase info);
	}

	public interface OnConsumeFinishedListener {
		/**
		 * Unlike the other listeners, the purchase comes before the result here.
		 */
		public void onConsumeFinished(ValvobexPurchase purchase, ValvobexIabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		public void onConsumeMultiFinished(List<ValvobexPurchase> purchases, List<ValvobexIabResult> results);
	}

	// Play billing response codes.
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * The billing service of the device: its products "skus" [{productId, price, title}], the
	 * purchases it holds as owned "owned" [{productId, developerPayload}], and whether a purchase
	 * flow gets paid "pays". Null while no service is available, which is so unless a test sets one.
	 */
	private static JSONObject billingService;

	/**
	 * It runs on the context's main looper, and every answer is posted to it.
	 */
	private final Handler handler;
	private boolean debugLog = false;
	/**
	 * Set by startSetup and cleared by dispose; isServiceReady also needs billingService to be
	 * non-null.
	 */
	private boolean setupDone = false;
	/** Async operations started and not yet answered. */
	private int asyncOperations = 0;
	/**
	 * Only the latest launch's code and listener are kept; handleActivityResult matches against
	 * them.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The service signs nothing, so there is no purchase signature to check the public key against.
	 */
	public ValvobexIabHelper(Context ctx, String base64PublicKey) {
		handler = new Handler(ctx.getMainLooper());
	}

	/**
	 * The test's own way to put a billing service on the device; null takes it away again.
	 */
	public static void setBillingService(JSONObject service) {
		// The field is static, so every helper sees the change, including ones already set up.
		billingService = service;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/**
	 * Fails with a billing-unavailable result unless a billing service is there.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// The result is fixed now, and setupDone is set at once, so a query started before the
		// listener runs already finds billing ready.
		final ValvobexIabResult result = billingService == null
				? new ValvobexIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")
				: new ValvobexIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		setupDone = result.isSuccess();
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	public boolean isAsyncOperationInProgress() {
		return asyncOperations > 0;
	}

	/**
	 * Finds the owned purchases and, with querySkuDetails, the details of moreSkus and of the owned
	 * products. Fails with no inventory while billing is not set up.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// The counter goes up here and down when the posted run starts, so
		// isAsyncOperationInProgress is true only while the answer waits in the queue.
		asyncOperations++;
		handler.post(new Runnable() {
			public void run() {
				asyncOperations--;
				// Readiness is checked when the run starts: a dispose or setBillingService(null)
				// made after the call still makes it fail.
				if (!isServiceReady()) {
					listener.onQueryInventoryFinished(notSetUp(), null);
					return;
				}

				ValvobexInventory inventory = new ValvobexInventory();
				// Purchases are keyed by productId, so two owned entries for one SKU leave only
				// the last of them.
				JSONArray owned = billingService.optJSONArray("owned");
				for (int i = 0; owned != null && i < owned.length(); i++) {
					inventory.addPurchase(new ValvobexPurchase(owned.optJSONObject(i)));
				}
				JSONArray skus = billingService.optJSONArray("skus");
				// Details come only when querySkuDetails is set, and only for SKUs in moreSkus or
				// already owned. For example, with skus [a, b, c], owned [b] and moreSkus [a],
				// details come for a and b but not c.
				for (int i = 0; querySkuDetails && skus != null && i < skus.length(); i++) {
					String sku = skus.optJSONObject(i).optString("productId");
					if ((moreSkus != null && moreSkus.contains(sku)) || inventory.getPurchase(sku) != null) {
						inventory.addSkuDetails(new ValvobexSkuDetails(skus.optJSONObject(i)));
					}
				}
				logDebug("Inventory: owned " + inventory.getAllOwnedSkus() + ", details " + inventory.getAllSkus());
				listener.onQueryInventoryFinished(new ValvobexIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(act, sku, requestCode, listener, "");
	}

	/**
	 * The service's purchase screen answers through an activity result with requestCode; that
	 * answer is handed to handleActivityResult. An unpaid purchase ends as cancelled by the user.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, String developerPayload) {
		// When billing is not ready, nothing is stored or counted; only the failure is posted.
		if (!isServiceReady()) {
			handler.post(new Runnable() {
				public void run() {
					listener.onIabPurchaseFinished(notSetUp(), null);
				}
			});
			return;
		}

		logDebug("Launching purchase flow for " + sku);
		// These are stored before the result is posted, so handleActivityResult recognises it.
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		asyncOperations++;

		final Intent data = new Intent();
		final int resultCode;
		// The checks run in order: already owned, then not offered, then not paid, then bought. A
		// SKU that is both listed and owned gets ITEM_ALREADY_OWNED (7).
		if (hasProduct("owned", sku)) {
			resultCode = Activity.RESULT_OK;
			data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
		} else if (!hasProduct("skus", sku)) {
			resultCode = Activity.RESULT_OK;
			data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
		} else if (!billingService.optBoolean("pays")) {
			resultCode = Activity.RESULT_CANCELED;
		} else {
			// The new entry is added to "owned", so later queries list it, and buying it again
			// gives already-owned until it is consumed.
			JSONObject purchase = new JSONObject();
			try {
				purchase.put("productId", sku).put("developerPayload", developerPayload);
				if (billingService.optJSONArray("owned") == null) {
					billingService.put("owned", new JSONArray());
				}
			} catch (JSONException e) {
				// A JSONException from put comes back out as an unchecked exception.
				throw new IllegalArgumentException(e);
			}
			billingService.optJSONArray("owned").put(purchase);
			resultCode = Activity.RESULT_OK;
			data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		}

		// The result goes through the same path a real activity result would take.
		handler.post(new Runnable() {
			public void run() {
				handleActivityResult(requestCode, resultCode, data);
			}
		});
	}

	/**
	 * Takes the result of the purchase flow in progress, and only that: returns false for any
	 * other request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// With any other code, the flow in progress stays pending.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared before it is called, so a new purchase launched from inside the
		// callback keeps its own listener.
		purchaseListener = null;
		asyncOperations--;

		// If the RESPONSE_CODE extra is absent it counts as OK; null data counts as ERROR (6).
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		// The result code is checked first: once it is not RESULT_OK, the response code is
		// ignored.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new ValvobexIabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new ValvobexIabResult(response, "Problem purchasing item."), null);
		} else {
			try {
				// With no purchase data, "" is parsed; that throws JSONException and gives the
				// parse-error result.
				ValvobexPurchase purchase = new ValvobexPurchase(new JSONObject(purchaseData == null ? "" : purchaseData));
				logDebug("Purchase successful: " + purchase);
				listener.onIabPurchaseFinished(new ValvobexIabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new ValvobexIabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	public void consumeAsync(ValvobexPurchase purchase, final OnConsumeFinishedListener listener) {
		List<ValvobexPurchase> purchases = new ArrayList<ValvobexPurchase>();
		purchases.add(purchase);
		consumeAsync(purchases, new OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<ValvobexPurchase> purchases, List<ValvobexIabResult> results) {
				// One purchase becomes a list of one, so index 0 is the only result.
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	/**
	 * Consumes each purchase in turn, so it is no longer owned. results.get(i) belongs to
	 * purchases.get(i).
	 */
	public void consumeAsync(List<ValvobexPurchase> purchases, final OnConsumeMultiFinishedListener listener) {
		// The list is copied, so the caller's later changes to its own list do not change what is
		// consumed.
		final List<ValvobexPurchase> toConsume = new ArrayList<ValvobexPurchase>(purchases);
		asyncOperations++;
		handler.post(new Runnable() {
			public void run() {
				asyncOperations--;
				List<ValvobexIabResult> results = new ArrayList<ValvobexIabResult>();
				for (ValvobexPurchase purchase : toConsume) {
					// Readiness is checked again for each purchase, so an unready service fails
					// every one with notSetUp.
					results.add(consume(purchase));
				}
				listener.onConsumeMultiFinished(toConsume, results);
			}
		});
	}

	/**
	 * Ends the use of this helper: it is no longer set up, and a purchase flow in progress is
	 * forgotten.
	 */
	public void dispose() {
		logDebug("Disposing.");
		// The static billingService and the asyncOperations count stay as they are; only this
		// helper stops being ready.
		setupDone = false;
		purchaseListener = null;
	}

	/**
	 * Removes only the first owned entry with the SKU; any further entries for the same SKU stay
	 * owned.
	 */
	private ValvobexIabResult consume(ValvobexPurchase purchase) {
		if (!isServiceReady()) {
			return notSetUp();
		}
		JSONArray owned = billingService.optJSONArray("owned");
		for (int i = 0; owned != null && i < owned.length(); i++) {
			if (purchase.getSku().equals(owned.optJSONObject(i).optString("productId"))) {
				owned.remove(i);
				logDebug("Successfully consumed sku: " + purchase.getSku());
				return new ValvobexIabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
			}
		}
		return new ValvobexIabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
	}

	/**
	 * Whether the service's list "skus" or "owned" has an entry for sku.
	 */
	private boolean hasProduct(String list, String sku) {
		// This needs billingService to be non-null; it is called only after isServiceReady has
		// passed.
		JSONArray products = billingService.optJSONArray(list);
		for (int i = 0; products != null && i < products.length(); i++) {
			if (products.optJSONObject(i).optString("productId").equals(sku)) {
				return true;
			}
		}
		return false;
	}

	private boolean isServiceReady() {
		// setupDone alone could be out of date if the service was taken away after setup.
		return setupDone && billingService != null;
	}

	/**
	 * Uses the same code 3 as a failed setup; only the message differs.
	 */
	private ValvobexIabResult notSetUp() {
		return new ValvobexIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
	}

	/**
	 * Messages are logged only after enableDebugLogging(true).
	 */
	private void logDebug(String message) {
		if (debugLog) {
			ValvobexLogger.d("In-app billing: " + message);
		}
	}
}
