/*
 * Sells coin packs through in-app billing and credits the bought coins to the user's saved
 * preferences. The single shared instance is set up by init, which seeds a SKU-details cache from
 * preferences, starts the billing helper and then queries the store inventory for the four coin
 * SKUs configured in the application data. A purchase started by buyProduct goes through the
 * purchase-finished listener. That listener checks the payload, reports the coins through the
 * protocol wrapper, and only when the wrapper calls onDone adds the coins, writes preferences and
 * consumes the purchase on the UI thread. Inventory results also collect owned but unconsumed
 * purchases and settle them the same way in one batch. The two SKU maps and the pending list are
 * shared by all the listeners.
 */
package com.valvobex.features.quiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.iabhelper.ValvobexIabHelper;
import com.valvobex.utils.iabhelper.ValvobexIabResult;
import com.valvobex.utils.iabhelper.ValvobexInventory;
import com.valvobex.utils.iabhelper.ValvobexPurchase;
import com.valvobex.utils.iabhelper.ValvobexSkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ValvobexQuizStoreController implements ValvobexControllerObserver{
	
	/**
	 * Called after the coins have been added and saved, just before the consume request is posted.
	 */
	public interface ValvobexStoreControllerOnBuyFinishListener {
		public void onBuyFinish();
	}

	public static final String PRODUCT_KEY_COINS_100 = "valvobex.coins.100";
	public static final String PRODUCT_KEY_COINS_200 = "valvobex.coins.200";
	public static final String PRODUCT_KEY_COINS_500 = "valvobex.coins.500";
	public static final String PRODUCT_KEY_COINS_1000 = "valvobex.coins.1000";
	
	/**
	 * Created eagerly; init and every billing callback work on this one object, so the fields
	 * below act as shared state.
	 */
	public static ValvobexQuizStoreController instance = new ValvobexQuizStoreController();
	
	public boolean initialized = false;
	
	/**
	 * Attached to the next buyCoins report; -1 means no quiz or question, and both are reset to -1
	 * as soon as a purchase is reported.
	 */
	private int currentQuizId;
	private int currentQuestionId;
	
	
	public static final int STORE_DATA_CHECK_INTERVAL = 3000; //in millisecond	
	
	/**
	 * Set by handleProduct when any SKU details arrive, so preferences are rewritten once per
	 * inventory pass instead of once per product.
	 */
	private boolean preferencesNeedUpdate = false;
	
	private Handler handler = new Handler();
	
	private String appPublicKey;
	
	/**
	 * Keyed by SKU. It is seeded from saved preferences in internalInit and refreshed by each
	 * inventory query, and both getProductByKey and the purchase listener read prices from it.
	 */
	private HashMap<String, ValvobexSkuDetails> sku2detailsMap = new HashMap<String, ValvobexSkuDetails>();
	/**
	 * Reverse lookup from SKU to product key, filled by loadSku2KeyMapping; until that runs,
	 * skuToCoins returns 0 for every SKU.
	 */
	private HashMap<String, String> sku2KeyMap = new HashMap<String, String>();
	/**
	 * Verified purchases still owned after the latest inventory query; it is cleared at the start
	 * of each successful result.
	 */
	private List<ValvobexPurchase> pendingPurchases = new ArrayList<ValvobexPurchase>();
	
	private Activity activity;
	private ValvobexIabHelper iabHelper;
	private ValvobexStoreControllerOnBuyFinishListener currentOnBuyFinishListener;
	
	private ValvobexIabHelper.OnConsumeMultiFinishedListener iabConsumeMultiFinishedListener = new ValvobexIabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<ValvobexPurchase> purchases, List<ValvobexIabResult> results) {
			if (purchases == null) {
				return;
			}
			
			// results.get(i) is paired with purchases.get(i), so the two lists must be the same
			// length.
			for (int i = 0; i < purchases.size(); i ++) {
				consumeProduct(purchases.get(i), results.get(i));
			}
		}
	};
	
	private ValvobexIabHelper.OnConsumeFinishedListener iabConsumeFinishedListener = new ValvobexIabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(ValvobexPurchase purchase, ValvobexIabResult result) {
			consumeProduct(purchase, result);
		}
	};
	
	ValvobexIabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new ValvobexIabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(ValvobexIabResult result, final ValvobexPurchase purchase) {
			if (result.isFailure()) {
				ValvobexLogger.e("Error purchasing: " + result);
				return;
			}
			
			// Rejects purchases whose payload was not built by createPayload for this app and SKU.
			if (!verifyDeveloperPayload(purchase)) {
				ValvobexLogger.e("Error purchasing. Authenticity verification failed.");
				return;
			}
			
			int coinsToAdd = skuToCoins(purchase.getSku());
			
			// Zero means the SKU is not in sku2KeyMap, so nothing is reported or credited and the
			// purchase is left unconsumed.
			if (coinsToAdd == 0) {
				return;
			}
			
			final ValvobexSkuDetails details = sku2detailsMap.get(purchase.getSku());
			
			if (details == null) {
				ValvobexLogger.e("Purchase '" + purchase + "' details are unknown !!");
				return;
			}
			
			// Coins are added only inside onDone; if the wrapper never calls it, the purchase
			// stays unconsumed and a later inventory pass picks it up as pending.
			ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
				@Override
				public void onDone() {
					ValvobexPreferences.instance.user.coins += skuToCoins(purchase.getSku());
					ValvobexPreferences.instance.write();

					if (currentOnBuyFinishListener != null) {
						currentOnBuyFinishListener.onBuyFinish();
					}

					// The consume request is posted to the activity's UI thread instead of running
					// on whatever thread calls onDone.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							iabHelper.consumeAsync(purchase, iabConsumeFinishedListener);
						}
					});
				}
			});
			pw.buyCoins(coinsToAdd, currentQuizId, currentQuestionId, details.getPrice());
			// Reset right after the request is sent, so a later purchase without ids cannot reuse
			// these.
			currentQuizId = -1;
			currentQuestionId = -1;
		}
	};
	
	private ValvobexIabHelper.QueryInventoryFinishedListener iabGotInventoryListener = new ValvobexIabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(ValvobexIabResult result, ValvobexInventory inventory) {
			if (result.isFailure()) {
				ValvobexLogger.e("Failed to query inventory: " + result);
				return;
			}
			// Each pass rebuilds the pending list and the update flag from scratch.
			pendingPurchases.clear();
			preferencesNeedUpdate = false;
			
			handleProduct(inventory, PRODUCT_KEY_COINS_100);
			handleProduct(inventory, PRODUCT_KEY_COINS_200);
			handleProduct(inventory, PRODUCT_KEY_COINS_500);
			handleProduct(inventory, PRODUCT_KEY_COINS_1000);
			
			if (preferencesNeedUpdate) {
				ValvobexPreferences.instance.productDetails = new ArrayList<ValvobexSkuDetails>(sku2detailsMap.values());
				ValvobexPreferences.instance.write();
			}
			
			if (!pendingPurchases.isEmpty()) {
				// Sums every pending pack, so one pending 100 pack and one pending 500 pack give a
				// single buyCoins call for 600 coins.
				int totalCoins = 0;
				for (ValvobexPurchase purchase : pendingPurchases) {
					totalCoins += skuToCoins(purchase.getSku());
				}
				
				ValvobexSkuDetails details = sku2detailsMap.get(pendingPurchases.get(0).getSku());
				
				ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
					@Override
					public void onDone() {
						int totalCoins = 0;
						for (ValvobexPurchase purchase : pendingPurchases) {
							totalCoins += skuToCoins(purchase.getSku());
						}
						ValvobexPreferences.instance.user.coins += totalCoins;
						ValvobexPreferences.instance.write();

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The whole list is consumed in one call, and per-purchase results
								// go to iabConsumeMultiFinishedListener.
								iabHelper.consumeAsync(pendingPurchases, iabConsumeMultiFinishedListener);
							}
						});
					}
				});
				pw.buyCoins(totalCoins, -1, -1, details.getPrice());
			}
		}
	};
	
	private void handleProduct(ValvobexInventory inventory, String productKey) {
		
		if (ValvobexPreferences.instance.applicationData.productIds == null) {
			return;
		}
		
		// Looks up the store SKU for one product key, then records its details and any verified
		// owned purchase for it.
		String sku = ValvobexPreferences.instance.applicationData.productIds.get(productKey);
		{
			ValvobexSkuDetails details = inventory.getSkuDetails(sku);
			if (details != null) {
				sku2detailsMap.put(sku, details);
				preferencesNeedUpdate = true;
			}
		}
		
		ValvobexPurchase purchase = inventory.getPurchase(sku);
		// Owned purchases whose payload fails verification are ignored here and never consumed by
		// this class.
		if (purchase != null && verifyDeveloperPayload(purchase)) {
			ValvobexLogger.d("Still have product " + purchase + ". Need to consume it");
			pendingPurchases.add(purchase);
		}
	}
	
	/**
	 * Only logs failures; the coins were already added before consumption was requested.
	 */
	private void consumeProduct(ValvobexPurchase purchase, ValvobexIabResult result) {
		if (!result.isSuccess()) {
			ValvobexLogger.e("Error while consuming: " + purchase + "; result: " + result);
		}
	}
	
	private int skuToCoins(String productSku) {
		String productKey = sku2KeyMap.get(productSku);
		
		// Checks that the SKU is known from the configured mapping before translating its key into
		// a coin amount.
		if (productKey == null || productKey.equals("")) {
			ValvobexLogger.e("Unknown Product SKU: " + productSku);
			return 0;
		}
		
		if (productKey.equals(ValvobexQuizStoreController.PRODUCT_KEY_COINS_100)) {
			return 100;
		} else
		if (productKey.equals(ValvobexQuizStoreController.PRODUCT_KEY_COINS_200)) {
			return 200;
		} else
		if (productKey.equals(ValvobexQuizStoreController.PRODUCT_KEY_COINS_500)) {
			return 500;
		} else
		if (productKey.equals(ValvobexQuizStoreController.PRODUCT_KEY_COINS_1000)) {
			return 1000;
		} else {
			ValvobexLogger.e("Unknown Product Key " + productKey + " for SKU " + productSku);
			return 0;
		}
	}
	
	/**
	 * The activity is replaced on every call, even when already initialized, so later purchase
	 * callbacks run on the newest one; force reruns internalInit, which builds a new helper.
	 */
	public static void init(Activity activity, boolean force) {
		instance.activity = activity;
		
		if (instance.initialized && !force) {
			return;
		}
		instance.internalInit();
	}
	
	public void setAppPublicKey(String appPublicKey) {
		this.appPublicKey = appPublicKey;
	}
	
	/**
	 * Ready only when a public key is set and billing setup has succeeded.
	 */
	public boolean isStoreReady() {
		if (appPublicKey == null || appPublicKey.length() == 0) {
			return false;
		}
		return initialized;
	}
	
	public void buyProduct(Activity activity, String productKey, ValvobexStoreControllerOnBuyFinishListener listener) {
		this.buyProduct(activity, productKey, -1, -1, listener);
	}
	
	public void buyProduct(Activity activity, String productKey, int quizId, int questionId, ValvobexStoreControllerOnBuyFinishListener listener) {
		
		final String sku = ValvobexPreferences.instance.applicationData.productIds.get(productKey);
		if (sku == null || sku.equals("")) {
			ValvobexLogger.e("No product Sku was defined for key " + productKey);
			return;
		}
		
		// These are kept for the purchase listener, and a second call before the first purchase
		// finishes overwrites them.
		currentQuizId = quizId;
		currentQuestionId = questionId;
		currentOnBuyFinishListener = listener;
		
		// The payload has the form appId.userId.sku, which verifyDeveloperPayload later checks.
		String payload = createPayload(sku);
		// The host activity must forward its activity results to handleActivityResult, which
		// passes them to the helper.
		iabHelper.launchPurchaseFlow(activity, sku, 10001, iabPurchaseFinishedListener, payload);
	}
	
	public ValvobexSkuDetails getProductByKey(String productKey) {
		
		if (ValvobexPreferences.instance.applicationData.productIds == null) {
			return null;
		}
		
		String sku = ValvobexPreferences.instance.applicationData.productIds.get(productKey);
		if (sku == null || sku.equals("")) {
			return null;
		}
		
		return sku2detailsMap.get(sku);
	}
	
	/**
	 * Drops the last parenthesised part and anything after it: "100 Coins (Quiz)" gives
	 * lastIndexOf(")") = 15 and lastIndexOf("(") = 10, so the result is "100 Coins". A title with
	 * no ")" or no "(" before it comes back unchanged.
	 */
	public static String getProductTitle(ValvobexSkuDetails product) {
		if (product == null) {
			return null;
		}
		
		String rawTitle = product.getTitle();
		int lastCloseParIdx = rawTitle.lastIndexOf(")");
		if (lastCloseParIdx == -1) {
			return rawTitle;
		}
		
		int lastOpenParIdx = rawTitle.lastIndexOf("(", lastCloseParIdx);
		if (lastOpenParIdx == -1) {
			return rawTitle;
		}
		
		return rawTitle.substring(0, lastOpenParIdx).trim();
	}
	
	/**
	 * Returns false before internalInit has created a helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		if (iabHelper == null) {
			return false;
		}

		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	private void internalInit() {
		
		// Seeding from saved details lets prices show before the first inventory query returns.
		for (ValvobexSkuDetails product : ValvobexPreferences.instance.productDetails) {
			sku2detailsMap.put(product.getSku(), product);
		}
		
		preferencesNeedUpdate = false;
		
		
		if (appPublicKey == null || appPublicKey.equals("")) {
		    ValvobexLogger.e("In-App Billing won't work as expected without the App Public Key !!");
		}
		
		// The helper is created even without a key, after the error above is logged.
		iabHelper = new ValvobexIabHelper(activity, appPublicKey);
		iabHelper.enableDebugLogging(ValvobexController.getDebugMode());
		
		iabHelper.startSetup(new ValvobexIabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(ValvobexIabResult result)
			{
				if (!result.isSuccess()) {
					ValvobexLogger.e("Problem setting up in-app billing: " + result);
					return;
				}
				// Registering as an observer only after setup succeeds means gotApplicationData
				// can start the checker only when billing works.
				initialized = true;
				ValvobexController.registerObserver(instance);
				
				getStoreInformation();
				
				// Polling starts only when no product details have ever been saved.
				if (shouldPerformStoreActivities() && ValvobexPreferences.instance.productDetails.size() == 0) {
					handler.postDelayed(storeDataChecker, STORE_DATA_CHECK_INTERVAL);
				}
			}
		});
		
	}
	
	/**
	 * Re-queries every STORE_DATA_CHECK_INTERVAL ms until product details exist or store
	 * activities are turned off. While another helper operation is in progress it skips the query
	 * but still reschedules itself.
	 */
	private Runnable storeDataChecker = new Runnable() {
		@Override
		public void run() {
			if (!shouldPerformStoreActivities() || ValvobexPreferences.instance.productDetails.size() > 0) {
				return;
			}

			if (!iabHelper.isAsyncOperationInProgress()) {
				getStoreInformation();		
			}
			
			handler.postDelayed(this, STORE_DATA_CHECK_INTERVAL);
		}
	};
	
	private void getStoreInformation() {
		// The mapping is refreshed before each query so SKUs added to productIds are included;
		// entries are never removed.
		loadSku2KeyMapping();
		List<String> moreItemSkus = new ArrayList<String>(sku2KeyMap.keySet());
	    iabHelper.queryInventoryAsync(true, moreItemSkus, iabGotInventoryListener);
	}
	
	private void loadSku2KeyMapping() {
		if (ValvobexPreferences.instance.applicationData.productIds == null) {
			return;
		}
	    
	    final String[] keysArray = {
				PRODUCT_KEY_COINS_100,
				PRODUCT_KEY_COINS_200,
				PRODUCT_KEY_COINS_500,
				PRODUCT_KEY_COINS_1000
			};
		
		for (int i = 0; i < keysArray.length; i ++) {
			String sku = ValvobexPreferences.instance.applicationData.productIds.get(keysArray[i]);
			if (sku == null || sku.equals("")) {
				continue;
			}
			sku2KeyMap.put(sku, keysArray[i]);
		}
	}
	
	/**
	 * For example, appId "a", userId "u" and SKU "x.y" give "a.u.x.y".
	 */
	private String createPayload(String productSku) {
		return ValvobexPreferences.appId + "." + ValvobexPreferences.instance.user.userId + "." + productSku;
	}
	
	/**
	 * Accepts a payload only if it has at least three dot-separated parts, the first equals appId,
	 * and the text from the third part to the end equals the SKU. For "a.u.x.y" the parts are [a,
	 * u, x, y], and substring from "x" gives "x.y", which matches SKU "x.y".
	 */
	private boolean verifyDeveloperPayload(ValvobexPurchase purchase) {
		String payload = purchase.getDeveloperPayload();
		String[] parts = payload.split("\\.");
		
		if (parts.length < 3) {
			ValvobexLogger.e("Illegal purchase payload structure: '" + payload + "'");
			return false;
		}
		
		if (!ValvobexPreferences.appId.equals(parts[0])) {
			ValvobexLogger.e("Payload '" + payload + "' does not belong to this app '" + ValvobexPreferences.appId + "' !!");
			return false;
		}
		
		int secondDotIdx = payload.indexOf(parts[2]);
		String idStr = payload.substring(secondDotIdx);
		
		if (!purchase.getSku().equals(idStr)) {
			ValvobexLogger.e("Payload '" + payload + "' does not belong to this product '" + purchase.getSku() + "' !!");
			return false;
		}
		
		return true;
	}
    
    /**
     * Returns true before any application data has arrived. After that, it returns true only if an
     * enabled feature has id "quiz".
     */
    private boolean shouldPerformStoreActivities(){
    	//Let the data upload
    	if (!ValvobexPreferences.instance.everGotValvobexData) {
    		return true;
    	}
    	
		Iterator<ValvobexApplicationData.ValvobexFeature> iter = ValvobexPreferences.instance.applicationData.enabledFeatures.iterator();
		while (iter.hasNext()) {
			ValvobexApplicationData.ValvobexFeature feature = iter.next();
			if (feature.id.equals("quiz")) {
				return true;
			}
		}
		return false;
    }

	@Override
	protected void finalize() {
		iabHelper.dispose();
	}

	@Override
	public void gotUserData(boolean justCreated) {	}

	@Override
	public void gotApplicationData() {
		// Starts the checker at once, and it returns straight away if product details are already
		// saved.
		handler.postDelayed(storeDataChecker, 0);		
	}

	@Override
	public void userScoreCoinsUpdated() { }

	@Override
	public void closeButtonClicked() { }

	@Override
	public void userCreated() { }

}
