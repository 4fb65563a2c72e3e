/*
 * Callback pair for sign-up, login and connect results: onSuccess gets the user id and onError an
 * error code, which callers also check for null.
 */
package com.valvobex.features.profile;

public interface ValvobexSignUpListener
{
	/**
	 * Will be called if sign up succeeded.
	 * 
	 * @param userId The id of the user.
	 */
	public void onSuccess(String userId);
	
	/**
	 * Will be called if sign up failed.
	 * 
	 * @param errorCode The reason of the failure.
	 */
	public void onError(String errorCode);
}
