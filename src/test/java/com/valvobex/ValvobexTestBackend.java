package com.valvobex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvobex.controller.ValvobexHelper;

import java.util.concurrent.Callable;

import backend.ValvobexBackend;

/**
 * Starts the backend stand-in for a test, points the SDK at it, and waits for results that arrive
 * from the fetcher threads.
 */
public class ValvobexTestBackend {

	public static ValvobexBackend start() {
		ValvobexBackend backend = new ValvobexBackend();
		backend.start();
		ValvobexHelper.setServerAddress(backend.getServerAddress());
		ValvobexHelper.setUploadAddress(backend.getUploadAddress());
		return backend;
	}

	/**
	 * Idles the main looper until the condition holds, for at most 15 seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
