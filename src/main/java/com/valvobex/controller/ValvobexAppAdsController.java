/*
 * Keeps one shared cache of app ads for banners and one prefetched native ad, and tells registered
 * observers when the ad list changes. doGetAppAds either reuses a list fetched less than a minute
 * ago or asks the protocol wrapper for a new one; its callback refills appAds, clears the viewed
 * set and notifies observers. Banner code then takes ads in rotation from appAds. Native ads go
 * through a fetch, consume and refetch cycle, and a counter limits how many are shown in each
 * configured time window.
 */
package com.valvobex.controller;

import android.app.Activity;
import android.content.Context;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.banners.app.ValvobexAppBannerView;
import com.valvobex.banners.app.ValvobexBannerView;
import com.valvobex.banners.app.ValvobexWebBannerView;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValvobexAppAdsController {
    
    /**
     * Observers are reached only through the static methods below, which all act on the shared
     * instance.
     */
    private List<ValvobexAppAdsControllerObserver> controllerObservers = new ArrayList<ValvobexAppAdsControllerObserver>();
    public static ValvobexAppAdsController instance = new ValvobexAppAdsController();
    public List<ValvobexAppAd> appAds = new ArrayList<ValvobexAppAd>();
    /**
     * Indexes of ads already reported as viewed; cleared whenever a fresh ad list arrives.
     */
    private Set<Integer> viewedAds = new HashSet<Integer>();
    protected Date lastUpdateTime;
    /**
     * Rotation cursor for getAppAdForBanner; it is advanced before it is read.
     */
    private int displayedInBanner = 0;
    public int nativeAdsDisplayedInTimeFrame;
    public int nativeAdsTimeFrame;
    public Date nativeAdsTimeStart;
    protected ValvobexAppAd nativeAppAd;
    
    public static void registerObserver(ValvobexAppAdsControllerObserver o) {
        instance.controllerObservers.add(o);
    }
    
    public static void unregisterObserver(ValvobexAppAdsControllerObserver o) {
        instance.controllerObservers.remove(o);
    }
    
    public static void notifyAppAdsObservers() {
        for (ValvobexAppAdsControllerObserver o : instance.controllerObservers) {
            o.gotAppAds();
        }
    }
    
    /**
     * Returns true only when index n was already recorded, and false both when n is recorded now
     * for the first time and when n is larger than the list size. The list lock and the set lock
     * are taken one after the other, never together.
     */
    public boolean markViewed(int n) {
        synchronized (appAds) {
            if (n > appAds.size()) {
                return false;
            }
        }
        
        synchronized (viewedAds) {
            if (viewedAds.contains(n)) {
                return true;
            }
            
            viewedAds.add(n);
        }
        
        return false;
    }
    
    public void doGetAppAds(Context ctx) {
        // A fetch less than 60000 ms old counts as current, so observers are notified at once
        // without a network request.
        if (lastUpdateTime != null && System.currentTimeMillis() - lastUpdateTime.getTime() < 60000) {
            // 1 minute
            notifyAppAdsObservers();
        } else {
            ValvobexEventListener listener = new ValvobexEventListener() {
                @Override
                public void gotAppAds(List<ValvobexAppAd> aAppAds) {
                    // The time is stamped before the list is refilled, so a call arriving during
                    // the refill already sees fresh data as cached.
                    lastUpdateTime = new Date();
                    synchronized (appAds) {
                        appAds.clear();
                        appAds.addAll(aAppAds);
                    }
                    resetViewed();
                    notifyAppAdsObservers();
                }
            };
            
            // Vendor 1 sends the device location, or nulls when none is known; vendors 0 and 3 ask
            // without it; for any other value no request is made and observers are not notified.
            if (ValvobexPreferences.instance.applicationData.appVendor == 1) {
                ValvobexLocation curLocation = ValvobexLocationUtils.getCurrentLocation(ctx);
                Double longitude = null;
                Double latitude = null;
                
                if (curLocation != null) {
                    longitude = curLocation.longitude;
                    latitude = curLocation.latitude;
                }
                
                new ValvobexProtocolWrapper(listener).getApps1(ctx, longitude, latitude);
            } else if (ValvobexPreferences.instance.applicationData.appVendor == 0 || ValvobexPreferences.instance.applicationData.appVendor == 3) {
                new ValvobexProtocolWrapper(listener).getApps();
            }
        }
    }
    
    public void resetViewed() {
        synchronized (viewedAds) {
            viewedAds.clear();
        }
    }
    
    public int getSize() {
        synchronized (appAds) {
            return appAds.size();
        }
    }
    
    /**
     *  Gets an app ad for banner presentation
     * @return app ad
     */
    public ValvobexAppAd getAppAdForBanner() {
        if (appAds == null)
            return null;
        
        synchronized (appAds) {
            if (appAds.size() == 0) {
                return null;
            }
            
            // Because the cursor moves first, with three ads successive calls return indexes 1, 2,
            // 0, 1; with one ad the cursor wraps straight back to 0.
            displayedInBanner++;
            if (displayedInBanner >= appAds.size()) {
                displayedInBanner = 0;
            }
            
            return appAds.get(displayedInBanner);
        }
    }
    
    /**
     * Banner vendor 2 gives a web banner, 1 an app banner, and any other value gives null.
     */
    public ValvobexBannerView getNewBannerView(Activity a) {
        if (ValvobexPreferences.instance.applicationData.bannerVendor == 2) {
            return new ValvobexWebBannerView(a);
        } else if (ValvobexPreferences.instance.applicationData.bannerVendor == 1) {
            return new ValvobexAppBannerView(a);
        }
        return null;
    }
    
    public void getNativeAd() {
        // The fetch is asynchronous; the result only lands in nativeAppAd, so a consume call made
        // before it arrives returns null.
        ValvobexAppAdsUtils.getApplovinAd("native", new ValvobexAppAdsUtils.ValvobexAppAdListener() {
            @Override
            public void gotAppAd(ValvobexAppAd aAppAd) {
                nativeAppAd = aAppAd;
            }
        });
    }
    
    /**
     * Hands over whatever is held, possibly null, and starts fetching the next one so a later call
     * has an ad ready.
     */
    public ValvobexAppAd consumeNativeAd() {
        ValvobexAppAd ret = nativeAppAd;
        
        nativeAppAd = null;
        getNativeAd();
        
        return ret;
    }
    
    /**
     * With no window started yet, ads are allowed only when a positive time frame is configured.
     */
    public boolean shouldDisplayNativeAd() {
        if (nativeAdsTimeStart == null)
        {
            return ValvobexPreferences.instance.applicationData.nativeAdsTimeFrame > 0;
        }
        
        // Example with a 60 second frame and a limit of 2: a window started 30 s ago with 2 shown
        // gives false, and one started 61 s ago gives true, because markNativeAdDisplayed will
        // then open a new window.
        long difInSeconds = (System.currentTimeMillis() - nativeAdsTimeStart.getTime()) / 1000;
        if (difInSeconds > ValvobexPreferences.instance.applicationData.nativeAdsTimeFrame) {
            return true;
        } else if (nativeAdsDisplayedInTimeFrame < ValvobexPreferences.instance.applicationData.nativeAdsDisplayedInTimeFrame) {
            return true;
        }
        
        return false;
    }

    /**
     * The first display opens the window and counts 1; an expired window is restarted with the
     * count reset to 0 and then counted to 1.
     */
    public void markNativeAdDisplayed() {
        if (nativeAdsTimeStart == null) {
            nativeAdsTimeStart = new Date();
        } else {
            long difInSeconds = (System.currentTimeMillis() - nativeAdsTimeStart.getTime()) / 1000;
            if (difInSeconds > ValvobexPreferences.instance.applicationData.nativeAdsTimeFrame) {
                nativeAdsTimeStart = new Date();
                nativeAdsDisplayedInTimeFrame = 0;
            } else {
                // A display over the limit inside the current window is logged and not counted.
                if (nativeAdsDisplayedInTimeFrame >= ValvobexPreferences.instance.applicationData.nativeAdsDisplayedInTimeFrame) {
                    ValvobexLogger.e("Native ad should not be displayed, but was displayed");
                    return;
                }
            }
        }
        
        nativeAdsDisplayedInTimeFrame++;
    }
    
    public void initNativeAppAds() {
        // Prefetches only when a positive per-window limit is configured.
        if (ValvobexPreferences.instance.applicationData.nativeAdsDisplayedInTimeFrame > 0) {
            getNativeAd();
        }
    }
    
}
