/*
 * Entry screen offering Facebook, Twitter, sign-up and email login. It closes with RESULT_OK as
 * soon as any screen it starts reports success. Every child screen is started for a result with
 * VALVOBEX_CONNECT_REQUEST_CODE, and onActivityResult decides whether to finish, hide the progress
 * bar or show an error toast. When neither social network is enabled, the screen skips its own
 * setup and opens ValvobexLoginActivity at once, and a cancel from there closes this screen too.
 * Below the buttons, a policy sentence is assembled from a format string split on '$', and its
 * privacy-policy and terms-of-use parts become links to ValvobexWebViewActivity.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexWebViewActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * Displays the login options.
 */
public class ValvobexLoginRootActivity extends ValvobexFeatureActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_login_root"));

		// Init title bar
		initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_login")));

        // Make the most
        TextView makeTheMost = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPanelMakeTheBest"));
        // The format string takes the application name from ValvobexPreferences as its only
        // argument.
        makeTheMost.setText(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_make_the_most")),ValvobexPreferences.instance.applicationData.appName));
        
		// Do we display facebook/twitter (if available)
		View connectFacebook = findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook"));
		View connectTwitter = findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter"));
		// With neither network enabled, email login opens straight away. Returning here leaves the
		// listeners and the policy text unset, and onActivityResult then finishes this screen on
		// either OK or cancel.
		if(!ValvobexFacebookAgent.isEnabled() && !ValvobexTwitterAgent.isEnabled()) {
			Intent intent = new Intent(this, ValvobexLoginActivity.class);
			startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);	
			
			return;
		}
		
		// Each network is checked on its own, so when only one is enabled the other's button is
		// hidden.
		if(!ValvobexFacebookAgent.isEnabled())
			connectFacebook.setVisibility(View.GONE);

		if(!ValvobexTwitterAgent.isEnabled())
			connectTwitter.setVisibility(View.GONE);

		// Facebook listener
		connectFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	        	Intent intent = new Intent(ValvobexLoginRootActivity.this, ValvobexProfileBridge.class);
	        	// The "network" and "action" extras tell ValvobexProfileBridge which network to
	        	// use and that this is a login.
	        	intent.putExtra("network", "facebook");
	        	intent.putExtra("action", "login");
	        	startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
	        	
	        	// The bar stays on until onActivityResult clears it on a cancel or a known error
	        	// code, or until the screen finishes on success.
	        	ValvobexDisplayUtils.setProgressBar(ValvobexLoginRootActivity.this, true);
			}
		});
		
		// Twitter listener
		connectTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	        	Intent intent = new Intent(ValvobexLoginRootActivity.this, ValvobexProfileBridge.class);
	        	intent.putExtra("network", "twitter");
	        	intent.putExtra("action", "login");
	        	startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
	        	
	        	ValvobexDisplayUtils.setProgressBar(ValvobexLoginRootActivity.this, true);
			}
		});
		
		// Sign up button listener
		findViewById(ValvobexResources.getResourceId("id/valvobexSignUp")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	        	Intent intent = new Intent(ValvobexLoginRootActivity.this, ValvobexSignUpRootActivity.class);
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		
		// Login button listener
		findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	        	Intent intent = new Intent(ValvobexLoginRootActivity.this, ValvobexLoginActivity.class);
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		
		
		
		String bySigningFormat = getString(ValvobexResources.getResourceId("string/valvobex_text_by_logging"));
		final String privacyPolicyStr = getString(ValvobexResources.getResourceId("string/valvobex_text_privacy_policy"));
		final String termsOfUseStr = getString(ValvobexResources.getResourceId("string/valvobex_text_terms_of_use"));

		
		// The format marks with '$' where the two link texts go. For example, "By logging in you
		// accept the $ and $." splits into three pieces, giving "By logging in you accept the " +
		// privacy + " and " + terms + ".".
		String bySigning[] = bySigningFormat.split("\\$");
		String byLoggingText = bySigning[0] + privacyPolicyStr + bySigning[1] + termsOfUseStr;
		// String.split drops trailing empty pieces, so a format ending in '$' yields only two
		// pieces and nothing follows the terms text.
		if(bySigning.length > 2)
			byLoggingText += bySigning[2];
		
		TextView policies = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoText1"));
		policies.setText(byLoggingText);

		// Configuring privacy policy
        ValvobexDisplayUtils.clickify(policies, ValvobexDisplayUtils.getLeadingColor(), bySigning[0].length(), (bySigning[0].length() + privacyPolicyStr.length()), null, this, new ValvobexDisplayUtils.ClickSpan.OnClickListener() {
			public void onClick() {
				Intent intent = new Intent(ValvobexLoginRootActivity.this, ValvobexWebViewActivity.class);
				intent.putExtra("url", ValvobexPreferences.instance.applicationData.privacyPolicy);
				intent.putExtra("title", privacyPolicyStr);
				startActivity(intent);
			}
		});
		
		// Configuring terms of use
        ValvobexDisplayUtils.clickify(policies, ValvobexDisplayUtils.getLeadingColor(),
        		(bySigning[0].length() + privacyPolicyStr.length() + bySigning[1].length()),
        		(bySigning[0].length() + privacyPolicyStr.length() + bySigning[1].length() + termsOfUseStr.length()),
        		null, this, new ValvobexDisplayUtils.ClickSpan.OnClickListener() {
			public void onClick() {
				Intent intent = new Intent(ValvobexLoginRootActivity.this, ValvobexWebViewActivity.class);
				intent.putExtra("url", ValvobexPreferences.instance.applicationData.termsOfUse);
				intent.putExtra("title", termsOfUseStr);
				startActivity(intent);
			}
		});

	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Success from any child (email login, sign-up or a social bridge) ends this screen with
		// success too, so its own caller sees a single RESULT_OK.
		if(resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
			
			return;
		}
		
		if(resultCode == Activity.RESULT_CANCELED) {
			// When this screen was only a pass-through to ValvobexLoginActivity, there is nothing
			// to return to, so a cancel closes it.
			if(!ValvobexFacebookAgent.isEnabled() && !ValvobexTwitterAgent.isEnabled()) {
				finish();
				return;
			}
		
			// Clears the bar a social button switched on. Execution continues, so an error extra
			// on the cancel is still examined below.
			ValvobexDisplayUtils.setProgressBar(this, false);
		}
		
		if(data != null) {
			String error = data.getStringExtra("error");
			if(error != null) {
				// Both known codes get the same handling, a generic toast and a cleared bar; any
				// other code is ignored.
				if(error.equals("DEVICE_ALREADY_SIGNED_IN")) {
					// Display internal error toast and reset to previous state (login state)
					ValvobexDisplayUtils.displayInternalErrorToast(this);
					ValvobexDisplayUtils.setProgressBar(this, false);
				}
				else if(error.equals("USER_NOT_FOUND")) {
					// Display internal error toast and reset to previous state (login state)
					ValvobexDisplayUtils.displayInternalErrorToast(this);
					ValvobexDisplayUtils.setProgressBar(this, false);
				}
			}
		}
	}
}
