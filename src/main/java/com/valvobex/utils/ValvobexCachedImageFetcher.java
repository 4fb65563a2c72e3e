/*
 * Fetches an image through a file cache in app-private storage. run looks for a file named after
 * the URL and downloads the image when the file is missing or unreadable. It stores the result as
 * PNG and passes whatever bitmap it ends with, possibly null, to handleResponse. getFromCache
 * reads the same file directly and never downloads.
 */
package com.valvobex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ValvobexCachedImageFetcher extends ValvobexImageFetcher {

	private Context context;

	public ValvobexCachedImageFetcher(Context context, String url,
			ValvobexImageFetcherListener handler, boolean roundCorners) {
		super(url, handler, roundCorners);
		this.context = context;
	}
	
	public static Bitmap getFromCache(Context context, String url) {
		String filename = serializeFileName(url);
		
		Bitmap bitmap = null;
		// Any read failure, including a missing file, gives null.
		try (FileInputStream fis = context.openFileInput(filename)) {
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (IOException e) {
		}
		return bitmap;
	}

	@Override
	public void run() {
		String filename = serializeFileName(this.url);
		Bitmap bitmap = null;
		
		// A URL with no letters, digits or dots gives an empty name; then no lookup or download
		// happens and null is passed on.
		if (!filename.equals("")) {
			try (FileInputStream fis = this.context.openFileInput(filename)) {
				bitmap = BitmapFactory.decodeStream(fis);
				// Unreadable cache file: download again
				if (bitmap == null) {
					bitmap = getImageFromWebAndCache(filename);
				}
			} catch (FileNotFoundException e) {
				bitmap = getImageFromWebAndCache(filename);
			} catch (IOException e) {
			}
		}
		
		handleResponse(bitmap);
	}

	private Bitmap getImageFromWebAndCache(String filename) {
		Bitmap bitmap = getImageFromWeb();

		// Error downloading
		if (bitmap == null) {
			return null;
		}

		// Try to cache it
		try {
			FileOutputStream fos = this.context.openFileOutput(filename,
					Context.MODE_PRIVATE);
			// Corners are rounded before writing, so cached files are already rounded and cache
			// hits need no further work.
			if (this.roundCorners) {
				bitmap = ValvobexImageUtils.getRoundedCornerBitmap(bitmap, 5);
			}
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			ValvobexLogger
					.e("Error writing cached file");
		} catch (IOException e) {
			ValvobexLogger
					.e("Error writing cached file");
		}
		// When the file cannot be written, the downloaded bitmap is dropped and null is returned.
		return null;

	}

	private static String serializeFileName(String url) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '.') {
				continue;
			}

			baos.write(c);
		}

		return baos.toString();
	}
}
