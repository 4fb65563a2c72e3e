/*
 * Lets the user set a new password by reusing the forgot-password layout, whose email field holds
 * the new password. Tapping the title bar's update button hides the keyboard and refuses an empty
 * entry with a dialog. Otherwise the text is passed through ValvobexUtils.getMd5 and handed to
 * ValvobexProtocolWrapper.changePassword, and the screen closes when the wrapper reports onDone.
 */
package com.valvobex.features.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexUtils;

public class ValvobexChangePasswordActivity extends ValvobexFeatureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is shared with ValvobexForgotPasswordActivity, so the field and button ids
		// below are the ones that form uses.
		setContentView(ValvobexResources.getResourceId("layout/valvobex_forgot_password"));
        
        // Shows the keyboard when the activity starts
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
		// Init Title Bar
        initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_change_password")));

		// New Password
		EditText password = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexEmail"));
		// Only the hint changes; the field keeps the id valvobexEmail, and onClick looks it up
		// again by that id.
		password.setHint(getString(ValvobexResources.getResourceId("string/valvobex_text_password")));
			
		Button doneButton = (Button)findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone"));
		// The title bar's done button is relabelled as the update action and made visible.
		doneButton.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_update")));
		doneButton.setVisibility(View.VISIBLE);
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	        	// Get the new password text (the layout reuses the email field)
	        	EditText passwordEdit = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexEmail"));
	        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),0);
        		
	        	// Hash the new password; an empty one is refused as the login screen refuses it
	        	String password = passwordEdit.getText().toString();
	        	// Only an exact empty string is refused; for example, a password of one space
	        	// passes and is hashed as typed. The early return keeps the request from being
	        	// sent.
	        	if (password.equals("")) {
					ValvobexDisplayUtils.displayYesNoDialog(ValvobexChangePasswordActivity.this,
						getString(ValvobexResources.getResourceId("string/valvobex_text_change_password")),
						getString(ValvobexResources.getResourceId("string/valvobex_text_all_values_are_mandatory")),
						null,
						getString(ValvobexResources.getResourceId("string/valvobex_text_ok")),
						null);
					return;
	        	}
	        	// changePassword receives the hashed form rather than the typed text. The login
	        	// screen hashes the same way before calling ValvobexSignUpUtils.login, so both
	        	// screens must hash alike for a changed password to work at login.
	        	password = ValvobexUtils.getMd5(password);
        		
				// Invoke change password
				ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
					@Override
					public void onDone() {
						// Closing the screen is the only reaction to a completed request.
						ValvobexChangePasswordActivity.this.finish();
					}
				});
				wrapper.changePassword(password);
			}
		});
	}	
}
