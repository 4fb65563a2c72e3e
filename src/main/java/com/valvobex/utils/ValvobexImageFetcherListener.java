/*
 * One callback per fetch; the fetcher itself is passed so that one listener can tell several
 * fetches apart.
 */
package com.valvobex.utils;

import android.graphics.Bitmap;

/**
 * Receives the result of a ValvobexImageFetcher on the fetcher's thread; the bitmap is null when
 * every attempt failed.
 */
public interface ValvobexImageFetcherListener {
	public void onImageFetched(ValvobexImageFetcher imageFetcher, Bitmap bitmap);
}
