/*
 * Connects sticker packs to In-App Billing through one shared instance. Callers store a Context
 * with init and a key with setAppPublicKey. setup then builds the billing helper once and sets
 * initialized only when the helper reports success. getStoreInformation registers paid packs with
 * the sticker controller and queries the store for the ones not yet installed. It then installs
 * packs already owned, records prices and notifies observers. buyPack starts a purchase and
 * installs the pack it returns, while handleActivityResult passes activity results on to the
 * helper.
 */
package com.valvobex.features.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valvobex.api.ValvobexStickerPack;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.keyboard.ValvobexStickerController.StickerStatus;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.iabhelper.ValvobexIabHelper;
import com.valvobex.utils.iabhelper.ValvobexIabHelper.OnIabSetupFinishedListener;
import com.valvobex.utils.iabhelper.ValvobexIabResult;
import com.valvobex.utils.iabhelper.ValvobexInventory;
import com.valvobex.utils.iabhelper.ValvobexPurchase;

import java.util.ArrayList;
import java.util.List;

//! @ingroup stickers
/*! @{ */

/** @internal */
public class ValvobexStickerStoreController {
    /** The sticker store controller instance. */
    public static ValvobexStickerStoreController instance = new ValvobexStickerStoreController();
    /** Whether the In-App Billing module has been initialized. */
    protected boolean initialized;

    /**
     * Set only through init. The billing helper is built from this context, so init must run
     * before setup.
     */
    private Context context;
    /**
     * Stays null until setup first reaches internalInit, so handleActivityResult reports false
     * before that point.
     */
    private ValvobexIabHelper iabHelper;
    private String appPublicKey;

    private ValvobexStickerStoreController() {
        // nothing
    }

    public static void init(Context context) {
        instance.context = context;
    }
    
	/**
	 * Once setup has succeeded, the listener is called at once with a null result, so listeners
	 * must not depend on the result.
	 */
	public static void setup(final OnIabSetupFinishedListener listener) {
		if (instance.initialized) {
            if (listener != null)
                listener.onIabSetupFinished(null);
			return;
        }
        
        instance.internalInit(listener);
    }
    
    private void internalInit(final OnIabSetupFinishedListener listener) {
        // A null or empty key stops setup with an Error rather than a checked failure, so callers
        // get no listener callback.
        if (appPublicKey == null || appPublicKey.equals("")) {
            ValvobexLogger.e("In-App Billing won't work as expected without the App Public Key !!");
            throw new Error("In-App Billing won't work as expected without the App Public Key !!");
        }
        
        // A new helper is created on every internalInit call, and each earlier setup that failed
        // leads to another call.
        iabHelper = new ValvobexIabHelper(context, appPublicKey);
        iabHelper.enableDebugLogging(ValvobexController.getDebugMode());
        
		iabHelper.startSetup(
                new OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(ValvobexIabResult result) {
						
						// On failure the caller's listener is never invoked and initialized stays
						// false, so the next setup call tries again.
						if (!result.isSuccess()) {
                            ValvobexLogger.e("Problem setting up in-app billing (stickers): " + result);
							return;
                        }
						
                        initialized = true;
                        
                        if (listener != null) {
                            listener.onIabSetupFinished(result);
                        }
                    }
                });	}

	public void setAppPublicKey(String publicKey) {
        this.appPublicKey = publicKey;
    }

	/**
	 * No work is done until setup succeeds, because the whole query runs inside the setup
	 * listener.
	 */
	public void getStoreInformation(final Activity activity, final List<ValvobexStickerPack> packs) {
		setup(new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(ValvobexIabResult result) {
                final List<String> productIds = new ArrayList<String>();

                for(ValvobexStickerPack stickerPack : packs) {
                    String productId = stickerPack.productId;
                    // Packs with no product id or an empty one are left out of the store query
                    // entirely.
                    if (null == productId || productId.equals(""))
                        continue;
                    
                    // A pack is queried only when the sticker controller accepts its product id
                    // and reports it as not installed. For example, with packs A (installed) and B
                    // (not installed), only B's id is sent.
                    boolean ret = ValvobexStickerController.instance.setPackWithProductId(stickerPack);
                    if (ret && ValvobexStickerController.instance.getStatus(stickerPack.id) != ValvobexStickerController.StickerStatus.INSTALLED)
                        productIds.add(productId);
                }
                
                // The inventory query is started from the activity's UI thread, not from the setup
                // callback's thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iabHelper.queryInventoryAsync(true, productIds,
                                new ValvobexIabHelper.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(ValvobexIabResult result,
                                            ValvobexInventory inv) {
                                        // With no inventory, no pack is installed, no price is
                                        // stored and observers are not told.
                                        if (null == inv)
                                            return;

                                        // Any owned product that maps to a pack which is not
                                        // installed gets installed here. This restores purchases
                                        // made earlier even when that pack's id was not in the
                                        // query.
                                        for (String sku : inv.getAllOwnedSkus()) {
                                            Integer packId = ValvobexStickerController.instance.getPackIdFromProductId(sku);
                                            if (packId == null) {
                                                ValvobexLogger.e("Internal Error: Cannot get packId of productId: " + sku);
                                                continue;
                                            }
                                            
                                            StickerStatus status = ValvobexStickerController.instance.getStatus(packId);
                                            if (status != StickerStatus.INSTALLED) {
                                                ValvobexLogger.i("Found purchased but not installed pack: " + packId
                                                        + ", " + sku);
                                                ValvobexStickerController.instance.addStickerPack(packId);
                                            }
                                        }
                                        
                                        // Each product the inventory returns gets its price
                                        // recorded, keyed by its product id.
                                        for (String sku : inv.getAllSkus()) {
                                            String price = inv.getSkuDetails(sku).getPrice();
                                            ValvobexStickerController.instance.gotStickerPrice(sku, price);
                                        }
                                        
                                        ValvobexStickerController.notifyObservers();
                                    }
                                });
                    }
                });
            }
        });
    }
    
	public void buyPack(final Activity activity, ValvobexStickerPack pack) {
        // The purchase flow uses request code 10002, and the matching activity result has to reach
        // handleActivityResult.
        iabHelper.launchPurchaseFlow(activity, pack.productId, 10002,
			new ValvobexIabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(ValvobexIabResult result, ValvobexPurchase info) {
					if (result.isFailure()) {
                        ValvobexLogger.e("Error purchasing: " + result);
						return;
                    }
					
                    // The product id returned by the purchase, not the pack argument, decides
                    // which pack gets installed.
                    String productId = info.getSku();
					Integer packId = ValvobexStickerController.instance.getPackIdFromProductId(productId);
                    if (null == packId) {
                        ValvobexLogger.e("Error purchasing (no productId): " + productId);
                        return;
                    }
                    
                    ValvobexStickerController.instance.addStickerPack(packId);
        }});
    }
    
    /**
     * Returns false when billing was never set up. Otherwise it returns whatever the helper
     * reports for this request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == iabHelper) {
            return false;
        }
        
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
/*! @} */
