package com.valvobex.controller;

/**
 * Receives app ad events; see ValvobexAppAdsController.notifyAppAdsObservers for when it fires.
 */
public interface ValvobexAppAdsControllerObserver {
    
    /**
     * Called when the list of app ads was updated
     */
    public void gotAppAds();
}
