/*
 * Collects an email address and sends it to ValvobexProtocolWrapper.forgotPassword. The title
 * bar's send button hides the keyboard and sends the typed text. When the wrapper reports onDone,
 * a dialog shows the address in its message, and tapping OK closes the screen.
 */
package com.valvobex.features.profile;

import android.content.Context;
import android.content.DialogInterface;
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

public class ValvobexForgotPasswordActivity extends ValvobexFeatureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same layout as ValvobexChangePasswordActivity; here the valvobexEmail field
		// keeps its email meaning.
		setContentView(ValvobexResources.getResourceId("layout/valvobex_forgot_password"));

        // Shows the keyboard when the activity starts
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
		// Init Title Bar
		initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_forgot_password")));

		Button doneButton = (Button)findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone"));
		// The title bar's done button is relabelled as the send action and made visible.
		doneButton.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_send_button")));
		doneButton.setVisibility(View.VISIBLE);
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
	        	// Get the forgot password email text
	        	EditText emailEdit = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexEmail"));
	        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(emailEdit.getWindowToken(),0);
        		
	        	// Read the entered email
	        	final String email = emailEdit.getText().toString();
        		
				// Invoke forgot password
				ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
					public void onDone() {
						// The dialog is built inside runOnUiThread, so it is created on the UI
						// thread whichever thread delivers onDone.
						runOnUiThread(new Runnable() {
							public void run() {
			    				ValvobexDisplayUtils.displayYesNoDialog(
			    					ValvobexForgotPasswordActivity.this,
			    					getString(ValvobexResources.getResourceId("string/valvobex_text_forgot_password")),
			    					String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_forgot_password_popup_text")),email),
			    					null,
			    					getString(ValvobexResources.getResourceId("string/valvobex_text_ok")),
			    					new DialogInterface.OnClickListener() {
			    	    				
			    						public void onClick(DialogInterface arg0, int arg1) {
			    							// Closing depends on the dialog's OK button, not on
			    							// onDone itself, so the message stays on screen until
			    							// the user dismisses it.
			    							finish();
			    						}
			    					});		
							}
						});										
					}
				});
				wrapper.forgotPassword(email);
			}
		});
	}	
}
