/*
 * Success means exactly code 0; every other code, including a user cancel (1), counts as failure.
 */
package com.valvobex.utils.iabhelper;

/**
 * The outcome of a billing operation: a Play billing response code and a message.
 */
public class ValvobexIabResult {
	private final int response;
	private final String message;

	/**
	 * The constructor is package-private, so only the billing package creates results.
	 */
	ValvobexIabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == ValvobexIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * For logs, for example "IabResult: Billing service unavailable on device. (response: 3)".
	 */
	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
