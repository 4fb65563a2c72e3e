package com.valvobex.banners.app;

/**
 * Told by the service when it is time to show a banner.
 */
public interface ValvobexBannerObserver {

	/**
	 * Called when a banner should be shown now
	 */
	public void onBanner();
}
