/*
 * The callback carries no image or key, so the listener must look up what it needs again.
 */
package com.valvobex.utils;

/**
 * Told by ValvobexImageRepository that an image it was asked for is now in its cache. It is
 * called on the fetcher's thread, so UI work must be posted to the UI thread.
 */
public interface ValvobexImageRepositoryListener {
	public void onImageFetched();
}
