/*
 * Runs the Twitter sign-in flow and returns RESULT_OK or RESULT_CANCELED to the caller. onCreate
 * reads the "replaceDetails" and "relogin" extras, then asks the shared agent whether a stored
 * access token exists. If one does, it shows a wait layout, loads the user on a worker thread when
 * needed, and finishes. Otherwise a worker thread fetches a request token, and the UI thread loads
 * its authentication URL into a WebView. The WebView's client catches the redirect to CALLBACK_URL
 * and exchanges the verifier on another worker thread.
 */
package com.valvobex.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexLogger;

import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public class ValvobexTwitterActivity extends Activity 
{
	/**
	 * Any page load starting with this value is intercepted in the WebView instead of being
	 * loaded, so it has to match the callback configured for the Twitter app.
	 */
	private static final String CALLBACK_URL = "valvobex:///";

	/**
	 * Defaults to true when the intent carries no extra, and is passed unchanged to the agent's
	 * saveUserDetails.
	 */
	private boolean replaceDetails = true;	
	/**
	 * Set on the worker thread by the request-token fetch; launchLoginWebView is posted only after
	 * that assignment, so it never sees null here.
	 */
	private RequestToken reqToken=null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		ValvobexController.init(this, false, null);
		
		replaceDetails = getIntent().getBooleanExtra("replaceDetails", true);
		
		boolean relogin = getIntent().getBooleanExtra("relogin", false);
		
		if (relogin)
		{
			// Clearing the stored token makes authenticate below return false, which forces the
			// web login.
			ValvobexTwitterAgent.instance.cancelAuth();
		}
		
		if (ValvobexTwitterAgent.instance.authenticate())
		{
			setContentView(ValvobexResources.getResourceId("layout/valvobex_please_wait"));
			
			// The user stays null until doGetUser or saveUserDetails succeeds; doGetUser swallows
			// its errors, so this path finishes with RESULT_OK even if no user was loaded.
			if (ValvobexTwitterAgent.instance.getUser() == null)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						ValvobexTwitterAgent.instance.doGetUser();
						
						runOnUiThread(new Runnable()
						{
						
							@Override
							public void run() 
							{	
								doFinish();			
							}
						});
					}
				}).start();
			}
			else
			{
				doFinish();
			}
		}
		else
		{
			setContentView(ValvobexResources.getResourceId("layout/valvobex_twitter"));
			
			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					try 
					{
						// Network call, which Android does not allow on the main thread, hence the
						// worker thread.
						reqToken = ValvobexTwitterAgent.instance.getRequestToken(CALLBACK_URL);
						
						runOnUiThread(new Runnable()
						{							
							@Override
							public void run() 
							{
								launchLoginWebView();					
							}
						});
					} 
					catch (TwitterException e) 
					{
						// On failure the login layout stays on screen with no page loaded, and
						// only the toast tells the user.
						runOnUiThread(new Runnable()
						{							
							@Override
							public void run() 
							{
								Toast.makeText(ValvobexTwitterActivity.this, "Twitter Login error, try again later", Toast.LENGTH_SHORT).show();
							}
						});
						
						ValvobexLogger.e("Valvobex Twitter error: Did you configure the Callback URL in your Twitter app settings page (dev.twitter.com)");
					}
				}
			}).start();
		}	
	}
	
	private void launchLoginWebView() 
	{		
		// The WebView exists only in the valvobex_twitter layout set in the non-authenticated
		// branch of onCreate.
		WebView webView = (WebView)findViewById(ValvobexResources.getResourceId("id/valvobexTwitterWebView"));
		webView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Intercept the OAuth callback instead of loading it
				if (url.startsWith(CALLBACK_URL))
				{
					Uri uri = Uri.parse(url);
					final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
					
					// A callback URL without an oauth_verifier parameter ends the flow as
					// cancelled.
					if (oauthVerifier == null)
					{
						setResult(RESULT_CANCELED);
						finish();
					}
					else
					{
						// The token exchange is network I/O, so it runs off the UI thread;
						// saveUserDetails then finishes the activity from that worker thread.
						new Thread(new Runnable()
						{							
							@Override
							public void run() 
							{
								saveUserDetails(oauthVerifier);
							}
						}).start();
					}
					
					// Returning true stops the WebView from loading the custom-scheme callback;
					// any other URL returns false and loads normally.
					return true;					
				}
		        return false;  
		    }
		});

		webView.loadUrl(reqToken.getAuthenticationURL());	
	}

	private void doFinish() 
	{
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * If the agent throws after it has already written the tokens, the tokens stay stored even
	 * though the result is RESULT_CANCELED.
	 */
	private void saveUserDetails(String oauthVerifier)
	{
		try 
		{
			ValvobexTwitterAgent.instance.saveUserDetails(replaceDetails, oauthVerifier, reqToken);
			doFinish();
		} 
		catch (TwitterException e) 
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
