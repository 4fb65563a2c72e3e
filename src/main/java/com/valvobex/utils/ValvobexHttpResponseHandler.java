package com.valvobex.utils;

/**
 * The ValvobexHttpResponseHandler defines the methods to be 
 * called upon the reception of a response to an HTTP request
 * sent to the Valvobex API server.
 */
public interface ValvobexHttpResponseHandler {
	
	/**
	 * Called upon the reception of a successful response from the server.
	 * @param aFetcher the ValvobexHttpFetcher class used to send the request and
	 * receive the response.
	 * @param aResponse the String representation of the response received from the server.
	 */
	public void handleResponse(ValvobexHttpFetcher aFetcher, String aResponse);
	
	/**
	 * Called upon the reception of an error.
	 * @param aFetcher the ValvobexHttpFetcher class used to send the request
	 * and receive the error.
	 * @param aError a Throwable instance describing the error that was caused.
	 */
	public void handleError(ValvobexHttpFetcher aFetcher, Throwable aError);
	
	/**
	 * Called when there was a network warning detected while handling the given
	 * fetcher's HTTP request.
	 * 
	 * @param fetcher
	 *            The fetcher who triggered this call
	 */
	public void handleNetworkWarning(ValvobexHttpFetcher fetcher);
}
