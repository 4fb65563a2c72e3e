package com.valvobex.utils;

import org.json.JSONObject;

/**
 * Callbacks for a ValvobexJsonFetcher; each receives the fetcher that made the call.
 */
public interface ValvobexJsonResponseHandler {
	public void handleNetworkWarning(ValvobexJsonFetcher jsonFetcher);
	public void handleResponse(ValvobexJsonFetcher jsonFetcher, JSONObject jsonObject);
	public void handleError(ValvobexJsonFetcher jsonFetcher, Throwable e);
}
