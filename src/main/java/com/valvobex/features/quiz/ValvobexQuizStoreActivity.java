/*
 * Coin store screen listing four fixed coin packs by product key. An item is hidden when the store
 * controller is not ready or has no details for its key. Otherwise it shows the product title and
 * price, and a click starts a purchase with this activity as the finish listener. When a purchase
 * finishes, onBuyFinish closes the screen.
 */
package com.valvobex.features.quiz;

import android.os.Bundle;
import android.view.View;

import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.iabhelper.ValvobexSkuDetails;

public class ValvobexQuizStoreActivity extends ValvobexFeatureActivity implements ValvobexQuizStoreController.ValvobexStoreControllerOnBuyFinishListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    		
	    setContentView(ValvobexResources.getResourceId("layout/valvobex_quiz_store"));
				
		ValvobexEventLogger.instance.addFeatureViewedEvent("quiz-store");
		
		// Init title bar
		ValvobexTitleBar titleBar = initTitleBar();		
		titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_store")));
			
    	setPurchaseItem("id/scringoQuizStoreItem1", "valvobex.coins.100");
    	setPurchaseItem("id/scringoQuizStoreItem2", "valvobex.coins.200");
    	setPurchaseItem("id/scringoQuizStoreItem3", "valvobex.coins.500");
    	setPurchaseItem("id/scringoQuizStoreItem4", "valvobex.coins.1000");
	}
	
    private void setPurchaseItem(String itemIdString, final String productKey) {
    	
    	ValvobexQuizStoreItem purchaseItem = (ValvobexQuizStoreItem)findViewById(ValvobexResources.getResourceId(itemIdString));
        ValvobexSkuDetails skuProduct = ValvobexQuizStoreController.instance.getProductByKey(productKey);
        // A GONE item takes no space in the layout, so the screen lists only the packs that can be
        // bought right now.
        if(skuProduct == null || !ValvobexQuizStoreController.instance.isStoreReady())
        {
        		ValvobexLogger.w("Don't have In-App Billing details yet for " + productKey + " or Store not ready !!");
        		purchaseItem.setVisibility(View.GONE);
        }
        else
        {
        		purchaseItem.setText(ValvobexQuizStoreController.getProductTitle(skuProduct));
        		purchaseItem.setPrice(skuProduct.getPrice());
        		purchaseItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The product key is final so the click listener can capture it; the
						// purchase starts before the click event is logged.
						ValvobexQuizStoreController.instance.buyProduct(ValvobexQuizStoreActivity.this, productKey, ValvobexQuizStoreActivity.this);					
						ValvobexEventLogger.instance.addEvent("quiz", "store-product-clicked", productKey);
					}
				});
    	}
    }

	@Override
	public void onBuyFinish() {
		// Closing returns to the screen that opened the store. When that is the quiz intro, its
		// onResume then shows the new coin total.
		finish();
	}

}
