/*
 * Runs one HTTP request per thread. run opens a connection, hands it to the subclass's
 * handleResponse, and loops on IOException as retryType allows. Only IOException is retried; any
 * other throwable, and an interrupt during the pause, ends the thread through handleError. Each
 * run ends either after handleResponse returns or after a single handleError call, and
 * handleNetworkWarning may come before either.
 */
package com.valvobex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the server fetchers. It requests a url on its own thread and, as retryType says, tries
 * again when the request fails on the network. Subclasses decide what the body means and whom to
 * tell.
 */
public abstract class ValvobexHttpFetcher extends Thread {
	/**
	 * What to do when a request fails on the network.
	 */
	public enum ValvobexRetryType {
		/** Report the error at once; the caller decides whether to try again. */
		VALVOBEX_RETRY_TYPE_ERROR,
		/** Try again a few times before reporting the error. */
		VALVOBEX_RETRY_TYPE_RETRY,
		/** Like RETRY, and warn after the first failure that the network is slow or down. */
		VALVOBEX_RETRY_TYPE_RETRY_AND_WARN
	}

	private static final int VALVOBEX_CONNECT_TIMEOUT = 10000;
	private static final int VALVOBEX_READ_TIMEOUT = 60000;
	/**
	 * With a retrying type a request is tried at most 4 times, because the fourth failure makes
	 * failures 4, which exceeds 3.
	 */
	private static final int VALVOBEX_MAX_RETRIES = 3;
	/** The pause before retry n is n times this many ms. */
	private static final long VALVOBEX_RETRY_INTERVAL = 2000;

	/** Set before start(); requests that nobody marks report their first failure. */
	public ValvobexRetryType retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
	protected String url;

	public ValvobexHttpFetcher(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		int failures = 0;
		while (true) {
			try {
				handleResponse(createConnection());
				return;
			} catch (IOException e) {
				failures++;
				if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR || failures > VALVOBEX_MAX_RETRIES) {
					handleError(e);
					return;
				}
				ValvobexLogger.w("Request failed, retry " + failures + ": " + e);
				// The warning comes only once, after the first failure and before its pause.
				if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN && failures == 1) {
					handleNetworkWarning();
				}
				try {
					// Pauses grow linearly: 2000, 4000 and 6000 ms before retries 1 to 3, which is
					// 12 s in all.
					Thread.sleep(failures * VALVOBEX_RETRY_INTERVAL);
				} catch (InterruptedException ie) {
					handleError(ie);
					return;
				}
			} catch (Throwable e) {
				// A body that cannot be parsed, or a handler that throws, is not retried.
				handleError(e);
				return;
			}
		}
	}

	/**
	 * Both timeouts are set here, before anything opens the connection.
	 */
	protected HttpURLConnection createConnection() throws IOException {
		// openConnection does not contact the server; the connection is made when getInputStream
		// is called in readBody.
		HttpURLConnection ucon = (HttpURLConnection) new URL(url).openConnection();
		ucon.setConnectTimeout(VALVOBEX_CONNECT_TIMEOUT);
		ucon.setReadTimeout(VALVOBEX_READ_TIMEOUT);
		return ucon;
	}

	/**
	 * Reads the whole body as UTF-8. A reply with an error status throws IOException.
	 */
	protected String readBody(HttpURLConnection ucon) throws IOException {
		InputStream is = ucon.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Decoded as UTF-8 whatever charset the reply declares.
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	/** Reads the reply and passes it on; IOException counts as a network failure. */
	protected abstract void handleResponse(HttpURLConnection ucon) throws Exception;

	/**
	 * Called at most once per run, on the fetcher's thread.
	 */
	protected abstract void handleError(Throwable e);

	protected abstract void handleNetworkWarning();
}
