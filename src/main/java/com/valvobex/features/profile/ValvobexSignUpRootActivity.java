/*
 * Shows the sign-up chooser, where the user picks Facebook, Twitter, email sign-up or login, and
 * every route is started for a result with the same request code. A RESULT_OK from any child
 * screen is passed back up and this screen closes. When neither social agent is enabled, onCreate
 * opens email sign-up at once and returns early, and a later cancel closes this screen as well.
 * The consent sentence is built by splitting a format string on '$' and placing the privacy-policy
 * and terms texts into the gaps. Those two spans are then made clickable, and each opens a web
 * view.
 */
package com.valvobex.features.profile;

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

public class ValvobexSignUpRootActivity extends ValvobexFeatureActivity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_sign_up_root"));
		initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_sign_up")));
		
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPanelMakeTheBest")))
			.setText(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_make_the_most")), ValvobexPreferences.instance.applicationData.appName));
		View facebookConnect = findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook"));
		View twitterConnect = findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter"));
		// With no social network enabled the chooser has nothing to offer, so email sign-up opens
		// directly. Returning here leaves the buttons without listeners and the consent text
		// unset, which is why onActivityResult closes this screen on cancel in the same case.
		if (!ValvobexFacebookAgent.isEnabled() && !ValvobexTwitterAgent.isEnabled()) {
			Intent intent = new Intent(this, ValvobexSignUpActivity.class);
			startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			return;
		}
		else {
			// At least one network is enabled here, so only the disabled network's button is
			// hidden.
			if (!ValvobexFacebookAgent.isEnabled()) {
				facebookConnect.setVisibility(View.GONE);
			}
			if (!ValvobexTwitterAgent.isEnabled()) {
				twitterConnect.setVisibility(View.GONE);
			}
		}
		
		findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The bridge reads the network and action extras; this screen sends "signUp",
				// while the settings screen sends "connect" to the same bridge.
				Intent intent = new Intent(ValvobexSignUpRootActivity.this, ValvobexProfileBridge.class);
				intent.putExtra("network", "facebook");
				intent.putExtra("action", "signUp");
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ValvobexSignUpRootActivity.this, ValvobexProfileBridge.class);
				intent.putExtra("network", "twitter");
				intent.putExtra("action", "signUp");
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		findViewById(ValvobexResources.getResourceId("id/valvobexSignUp")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ValvobexSignUpRootActivity.this, ValvobexSignUpActivity.class);
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ValvobexSignUpRootActivity.this, ValvobexLoginRootActivity.class);
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		
		String bySigningFormat = getString(ValvobexResources.getResourceId("string/valvobex_text_by_signing"));
		final String privacyPolicyStr = getString(ValvobexResources.getResourceId("string/valvobex_text_privacy_policy"));
		final String termsOfUseStr = getString(ValvobexResources.getResourceId("string/valvobex_text_terms_of_use"));
		// The '$' is escaped because split takes a regex. For example "You agree to our $ and $."
		// gives ["You agree to our ", " and ", "."]. The format needs at least one '$', because
		// index 1 is read unconditionally. split drops a trailing empty piece, so a format ending
		// in '$' yields only two parts, hence the length check.
		String [] bySigningParts =bySigningFormat.split("\\$");
		String bySigningStr = bySigningParts[0] + privacyPolicyStr + bySigningParts[1] + termsOfUseStr;
		if (bySigningParts.length > 2) {
			bySigningStr += bySigningParts[2];
		}
		TextView bySigningView = (TextView)findViewById(ValvobexResources.getResourceId("id/scringoText1"));
		bySigningView.setText(bySigningStr);
		
		// Span offsets follow the concatenation order. With "You agree to our " (17 chars) and
		// "Privacy Policy" (14), the link covers 17 to 31.
		ValvobexDisplayUtils.clickify(bySigningView, ValvobexDisplayUtils.getLeadingColor(), 
				bySigningParts[0].length(),
				bySigningParts[0].length() + privacyPolicyStr.length(), 
				null, this, new ValvobexDisplayUtils.ClickSpan.OnClickListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent(ValvobexSignUpRootActivity.this, ValvobexWebViewActivity.class);
				intent.putExtra("url", ValvobexPreferences.instance.applicationData.privacyPolicy);
				intent.putExtra("title", privacyPolicyStr);
				startActivity(intent);
			}
		});
 
		// The terms link starts after part 0, the policy text and part 1. Continuing the example:
		// 17 + 14 + 5 = 36, so "Terms of Use" (12) covers 36 to 48.
		ValvobexDisplayUtils.clickify(bySigningView, ValvobexDisplayUtils.getLeadingColor(),
				bySigningParts[0].length() + privacyPolicyStr.length() + bySigningParts[1].length(),
				bySigningParts[0].length() + privacyPolicyStr.length() + bySigningParts[1].length() + termsOfUseStr.length(), 
				null, this, new ValvobexDisplayUtils.ClickSpan.OnClickListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent(ValvobexSignUpRootActivity.this, ValvobexWebViewActivity.class);
				intent.putExtra("url", ValvobexPreferences.instance.applicationData.termsOfUse);
				intent.putExtra("title", termsOfUseStr);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Success from any child screen (sign-up, login or bridge) is passed to this screen's
		// caller.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		else if (resultCode == RESULT_CANCELED) {
			// Without social options this screen only forwarded to email sign-up, so a cancel
			// there closes it instead of showing an empty chooser.
			if (!ValvobexFacebookAgent.isEnabled() && !ValvobexTwitterAgent.isEnabled()) {
				finish();
				return;
			}
			else {
				ValvobexDisplayUtils.setProgressBar(this, false);
			}
		}
		
		// This check runs for any result that did not finish above, including a cancel while a
		// social network is enabled. Both known error codes show the same toast, and any other
		// code is ignored.
		if (data != null) {
			String error = data.getStringExtra("error");
			if (error != null) {
				if (error.equals("DEVICE_ALREADY_SIGNED_IN")) {
					ValvobexDisplayUtils.displayInternalErrorToast(this);
					ValvobexDisplayUtils.setProgressBar(this, false);
				}
				else if (error.equals("USER_ALREADY_SIGNED_UP")) {
					ValvobexDisplayUtils.displayInternalErrorToast(this);
					ValvobexDisplayUtils.setProgressBar(this, false);
				}
			}
		}
	}
}
