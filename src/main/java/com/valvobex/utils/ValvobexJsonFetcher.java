/*
 * Specializes the HTTP fetcher for JSON replies and adds an offline queue. A retrying request
 * started while ValvobexConnectivityManager reports no connectivity is handed to that manager
 * instead of being sent.
 */
package com.valvobex.utils;

import com.valvobex.service.ValvobexConnectivityManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Fetches a url on its own thread, parses the reply as one JSON object and hands it to the
 * handler. All handler calls come from this thread.
 */
public class ValvobexJsonFetcher extends ValvobexHttpFetcher {
	protected ValvobexJsonResponseHandler jsonResponseHandler;

	public ValvobexJsonFetcher(String url, ValvobexJsonResponseHandler jsonResponseHandler) {
		super(url);
		this.jsonResponseHandler = jsonResponseHandler;
	}

	/**
	 * A request that may be retried waits in ValvobexConnectivityManager while the device is
	 * offline, and is sent again when the network returns.
	 */
	@Override
	public void run() {
		boolean queued = false;
		// Requests of type ERROR are never queued; when offline they go straight out and fail
		// through handleError.
		if (retryType != ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR) {
			// Checked and queued under the manager's lock, so a flush cannot slip in between.
			synchronized (ValvobexConnectivityManager.instance) {
				queued = !ValvobexConnectivityManager.instance.connectivityOn;
				if (queued) {
					// Once a request is queued, this thread ends without a handler call, apart
					// from the warning below; the manager keeps the url and handler.
					ValvobexConnectivityManager.instance.addJsonRequest(url, jsonResponseHandler);
				}
			}
		}
		if (!queued) {
			super.run();
		} else if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN) {
			handleNetworkWarning();
		}
	}

	@Override
	protected void handleResponse(HttpURLConnection ucon) throws IOException, JSONException {
		// A body that is not one JSON object throws JSONException, which is not an IOException, so
		// run reports it without a retry.
		JSONObject json = new JSONObject(readBody(ucon));
		// Without a handler the reply is parsed and then dropped.
		if (jsonResponseHandler != null) {
			jsonResponseHandler.handleResponse(this, json);
		}
	}

	@Override
	protected void handleError(Throwable e) {
		ValvobexLogger.e("JsonFetcher error: " + url, e);
		if (jsonResponseHandler != null) {
			jsonResponseHandler.handleError(this, e);
		}
	}

	@Override
	protected void handleNetworkWarning() {
		if (jsonResponseHandler != null) {
			jsonResponseHandler.handleNetworkWarning(this);
		}
	}
}
