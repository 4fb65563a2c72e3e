/*
 * Base activity for the feature screens. It hides the window title and initialises the main and
 * quiz store controllers. A ValvobexAgent and its banner observer are active only between onStart
 * and onStop. Activity results go first to the quiz store controller, then to the sticker store
 * controller, and only results neither claims are handled here. Subclasses build their title bar
 * with initTitleBar once their layout is in place.
 */
package com.valvobex.features;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Window;

import com.valvobex.banners.app.ValvobexBannerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.keyboard.ValvobexStickerStoreController;
import com.valvobex.features.quiz.ValvobexQuizStoreController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexUtils;

public abstract class ValvobexFeatureActivity extends FragmentActivity implements ValvobexBannerObserver
{
    public static final int VALVOBEX_GENERAL_REQUEST_CODE = 101;
    public static final int VALVOBEX_CONNECT_REQUEST_CODE = 102;
	public static final int VALVOBEX_TWITTER_REQUEST_CODE = 103;
	public static final int VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE = 104;

    protected LayoutInflater inflater;
    protected ValvobexAgent valvobexAgent = new ValvobexAgent();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before any content is added, so subclasses should call
		// setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	    ValvobexController.init(this, false, null);
       ValvobexQuizStoreController.init(this, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // The first controller that returns true owns the result and the method returns at once,
        // so the Facebook agent only sees results that neither store controller claimed.
        if (ValvobexQuizStoreController.instance.handleActivityResult(requestCode, resultCode, data)) {
            return;
        } else if (ValvobexStickerStoreController.instance.handleActivityResult(requestCode, resultCode, data)) {
            return;
        } else {
            // A successful general request (code 101) closes this screen as well and passes
            // RESULT_OK on to whoever started it.
            if (requestCode == VALVOBEX_GENERAL_REQUEST_CODE && resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }

	   ValvobexFacebookAgent.instance.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
    protected void onStart() 
	{
        super.onStart();
        valvobexAgent.start(this);
        valvobexAgent.registerBannerObserver(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Undoes onStart in reverse order: the observer is removed before the agent stops.
        valvobexAgent.unregisterBannerObserver();
        valvobexAgent.stop();
    }
    
    @Override
    public void onBanner()
    {
    	
    }
    
    protected ValvobexTitleBar initTitleBar()
    {
        // Needs a layout containing id valvobexTitleBar to be set already, and the bar's close
        // button is wired to this activity.
        ValvobexTitleBar titleBar = (ValvobexTitleBar)findViewById(ValvobexResources.getResourceId("id/valvobexTitleBar"));
        titleBar.setCloseButton(this);
        
        return titleBar;
    }
    
    protected ValvobexTitleBar initTitleBar(String featureId, String titleDefault)
    {
    	ValvobexTitleBar titleBar = initTitleBar();
    	String title = null;
    	
        if(featureId != null){
        	title = ValvobexUtils.getFeatureName(featureId);
        }
        
        // Falls back to titleDefault when featureId is null or when getFeatureName returns null
        // for it.
        if(title == null){
        	//default
        	title = titleDefault;
        }
        
        titleBar.setTitle(title);
        return titleBar;
    }
}
