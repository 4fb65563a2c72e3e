/*
 * Runs one social sign-up, login or connect request for Facebook or Twitter behind a please-wait
 * screen, then returns a result to its caller. onCreate reads the "action" and "network" extras
 * and maps the network to a method code. It then either hands this activity to the Facebook agent
 * or starts the Twitter activity, whose result arrives in onActivityResult and is passed on to
 * ValvobexSignUpUtils. When a sign-up fails, the code tries a login with the known details, and
 * the reverse, through knownDetailsListener. Every path ends in onDone, which sets RESULT_OK, or
 * RESULT_CANCELED with an "error" extra, and finishes.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterActivity;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexSignUpUtils;

import twitter4j.User;

public class ValvobexProfileBridge extends Activity 
{
	/**
	 * Network code used by the fallbacks and passed to ValvobexSignUpUtils: 2 for "facebook", 3
	 * for "twitter", and 0 for any other value, for which no flow is started.
	 */
	private int method;
	/**
	 * Holds "signUp", "login" or "connect"; it is read again in onActivityResult to choose the
	 * Twitter step after authorisation.
	 */
	private String action;
	private String network;
	/**
	 * Passed through to the connect calls only; it defaults to true when the caller leaves the
	 * extra out.
	 */
	private boolean replaceDetails;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ValvobexController.init(this, false, null);
		
		setContentView(ValvobexResources.getResourceId("layout/valvobex_please_wait"));
		
		replaceDetails = getIntent().getBooleanExtra("replaceDetails", true);
		
		action = getIntent().getStringExtra("action");
		// Both extras are required: without either one the activity finishes at once with no
		// result set, so the caller receives Android's default cancelled result.
		if (action == null)
		{
			finish();
			return;
		}
		
		network = getIntent().getStringExtra("network");
		if (network == null)
		{
			finish();
			return;
		}
		
		// 2 = Facebook, 3 = Twitter
		method = 0;
		if (network.equals("facebook"))
		{
			method = 2;
		}
		else if (network.equals("twitter"))
		{
			method = 3;
		}
		
		if (action.equals("signUp"))
		{
			if (method == 2)
			{
				// When a Facebook sign-up fails with a non-null error, it falls back to a login
				// with the known details, and that result comes back through knownDetailsListener.
				ValvobexFacebookAgent.instance.connectAndSignUp(ValvobexProfileBridge.this, new ValvobexSignUpListener()
				{
					@Override
					public void onSuccess(String userId)
					{
						// The success is posted to the UI thread so that onDone, setResult and
						// finish run there.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								onDone(true, null);
							}
						});
					}
					
					@Override
					public void onError(String error)
					{
						// A null error is a failed or cancelled Facebook sign-in, which left no
						// details to go on with.
						if (error == null)
							onDone(false, null);
						else
							ValvobexSignUpUtils.loginWithKnownDetails(method, knownDetailsListener);
					}
				});
			}
			else if (method == 3)
			{
				// Twitter authorisation runs in its own activity, and the flow continues in
				// onActivityResult under this request code.
				Intent in = new Intent(ValvobexProfileBridge.this, ValvobexTwitterActivity.class);
				startActivityForResult(in, ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE);
			}
		}
		else if (action.equals("login"))
		{
			if (method == 2)
			{
				// This mirrors the sign-up case: a login that fails with a non-null error falls
				// back to signing up with the known details.
				ValvobexFacebookAgent.instance.connectAndLogin(ValvobexProfileBridge.this, new ValvobexSignUpListener()
				{
					@Override
					public void onSuccess(String userId)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								onDone(true, null);
							}
						});
					}
					
					@Override
					public void onError(String error)
					{
						if (error == null)
							onDone(false, null);
						else
							ValvobexSignUpUtils.signUpWithKnownDetails(method, knownDetailsListener);
					}
				});
			}
			else if (method == 3)
			{
				Intent in = new Intent(ValvobexProfileBridge.this, ValvobexTwitterActivity.class);
				startActivityForResult(in, ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE);
			}
		}
		else if (action.equals("connect"))
		{
			if (method == 2)
			{
				// Connect has no known-details fallback at this point; connectListener handles
				// errors by asking the user.
				ValvobexFacebookAgent.instance.connectAndConnectSocial(ValvobexProfileBridge.this, replaceDetails, connectListener);
			}
			else if (method == 3)
			{
				Intent in = new Intent(ValvobexProfileBridge.this, ValvobexTwitterActivity.class);
				startActivityForResult(in, ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (action.equals("login"))
				{
					// The Twitter agent supplies the user that its activity signed in, and with no
					// user the request fails. The user's id, name, location and profile image URL
					// are sent, with the two other text fields as empty strings.
					User twitterUser = ValvobexTwitterAgent.instance.getUser();
					if (twitterUser != null)
					{
						ValvobexSignUpUtils.login(method, twitterUser.getId(), twitterUser.getName(), "", "", twitterUser.getLocation(),
								twitterUser.getProfileImageURL().toString(), new ValvobexSignUpListener()
						{
							@Override
							public void onSuccess(String userId)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										onDone(true, null);
									}
								});
							}
							
							@Override
							public void onError(String errorCode)
							{
								// Unlike the Facebook path, any login error here, including a null
								// one, falls back to signing up with the known details.
								ValvobexSignUpUtils.signUpWithKnownDetails(method, knownDetailsListener);
							}
						});
					}
					else
						onDone(false, null);
				}
				else if (action.equals("signUp"))
				{
					User twitterUser = ValvobexTwitterAgent.instance.getUser();
					if (twitterUser != null)
					{
						ValvobexSignUpUtils.signUp(method, twitterUser.getId(), twitterUser.getName(), "",
								"", twitterUser.getLocation(), twitterUser.getProfileImageURL().toString(), new ValvobexSignUpListener()
						{
							@Override
							public void onSuccess(String userId)
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										onDone(true, null);
									}
								});
							}
							
							@Override
							public void onError(String errorCode)
							{
								// As with Facebook, a failed sign-up falls back to a login with
								// the known details.
								ValvobexSignUpUtils.loginWithKnownDetails(method, knownDetailsListener);
							}
						});
					}
					else
						onDone(false, null);
				}
				else if (action.equals("connect"))
				{
					User twitterUser = ValvobexTwitterAgent.instance.getUser();
					if (twitterUser != null)
					{
						ValvobexSignUpUtils.connectSocial(method, replaceDetails, twitterUser.getId(), twitterUser.getName(),
								"", "", twitterUser.getLocation(),
								twitterUser.getProfileImageURL().toString(), connectListener);
					}
					else
						onDone(false, null);
				}
				else
				{
					onDone(true, null);
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				onDone(false, null);
			}
		}
		else
		{
			// Any request code other than the Twitter one goes to the Facebook agent, together
			// with this activity.
			ValvobexFacebookAgent.instance.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	/**
	 * Only the connect flows use this listener, so action is always "connect" when onError runs.
	 * On success, user observers are notified before the activity finishes.
	 */
	ValvobexSignUpListener connectListener = new ValvobexSignUpListener()
	{
		@Override
		public void onSuccess(String userId)
		{
			ValvobexController.notifyUserObservers(true);
			onDone(true, null);
		}
		
		@Override
		public void onError(String error)
		{
			if (error == null)
				onDone(false, null);
			else if (action.equals("connect"))
			{
				// A non-null error shows the contradiction dialog. Confirming retries with
				// connectWithKnownDetails and this same listener, so a further error asks again.
				// Cancelling ends with failure.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						ValvobexDisplayUtils.displayYesNoDialog(ValvobexProfileBridge.this,
								getString(ValvobexResources.getResourceId("string/valvobex_text_social_user_contradiction_title")),
								getString(ValvobexResources.getResourceId("string/valvobex_text_social_user_contradiction_text")),
								getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")),
								getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
										case DialogInterface.BUTTON_POSITIVE:
											ValvobexSignUpUtils.connectWithKnownDetails(method, replaceDetails,
													connectListener);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											onDone(false, null);
											break;
										}
									}
								});
					}
				});
			}
		}
	};
	
	/**
	 * Ends the fallback requests: success gives RESULT_OK, and an error code goes to onDone so
	 * that it reaches the caller in the "error" extra.
	 */
	ValvobexSignUpListener knownDetailsListener = new ValvobexSignUpListener()
	{
		@Override
		public void onSuccess(String userId)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					onDone(true, null);
				}
			});
		}
		
		@Override
		public void onError(final String errorCode)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					onDone(false, errorCode);
				}
			});
		}
	};
	
	/**
	 * Every flow exits through here. On success it posts a request for unfollowed friends to the
	 * UI thread and sets RESULT_OK. Otherwise it returns RESULT_CANCELED with the error, which may
	 * be null. finish() runs in both cases.
	 */
	private void onDone(boolean success, String error)
	{
		if (success)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					ValvobexFriendsController.instance.getUnfollowedFriends();
				}
			});
			
			setResult(RESULT_OK);
		}
		else
		{
			Intent in = new Intent();
			in.putExtra("error", error);
			setResult(RESULT_CANCELED, in);
		}
		
		finish();
	}
}
