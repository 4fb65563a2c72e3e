/*
 * Signs a user in with an email and a password. The forgot-password link opens
 * ValvobexForgotPasswordActivity. The title bar's login button hides the keyboard, refuses the
 * form if either field is empty, passes the password through ValvobexUtils.getMd5 and hands both
 * values to ValvobexSignUpUtils.login. Success sets RESULT_OK and closes the screen, which is how
 * ValvobexLoginRootActivity learns the login worked. A USER_NOT_FOUND error shows an unknown-user
 * dialog, and any other error shows a toast.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;

/**
 * Display a login form.
 */
public class ValvobexLoginActivity extends ValvobexFeatureActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_login"));
		
        // Shows the keyboard when the activity starts
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
		// Init title bar
		initTitleBar();
		
		// Forgot password listener
		findViewById(ValvobexResources.getResourceId("id/valvobexForgotPassword")).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Start forgot password activity
				Intent intent = new Intent(ValvobexLoginActivity.this, ValvobexForgotPasswordActivity.class);
				// Started with the base class's VALVOBEX_CONNECT_REQUEST_CODE. The reply goes to
				// the inherited onActivityResult, since this class does not override it.
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});

		Button done = (Button)findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone"));
		// The title bar's done button is relabelled as the login action and made visible.
		done.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_login")));
		done.setVisibility(View.VISIBLE);
		
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
	        	// Get the email text
	        	EditText emailEdit = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexEmail"));
	        	// Get the password text
	        	EditText passwordEdit = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexPassword"));
	        	
	        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        	// The call is made once per field, so the keyboard is hidden whichever of the two
	        	// fields has focus.
	        	imm.hideSoftInputFromWindow(emailEdit.getWindowToken(),0);
	        	imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),0);

	        	// Validate values
	        	String email = emailEdit.getText().toString();
	        	String password = passwordEdit.getText().toString();
	        	// Only exact empty strings fail this check; for example, an email of one space
	        	// passes and is sent to login.
	        	if(email.equals("") || password.equals("")) {
					// Display error dialog
					ValvobexDisplayUtils.displayYesNoDialog(ValvobexLoginActivity.this,
						getString(ValvobexResources.getResourceId("string/valvobex_text_login_error")),
						getString(ValvobexResources.getResourceId("string/valvobex_text_all_values_are_mandatory")),
						null,
						getString(ValvobexResources.getResourceId("string/valvobex_text_ok")),
						null);
	        	}
	        	else {
	        		// Encode password
	        		password = ValvobexUtils.getMd5(password);

	        		// Do the actual login
	        		ValvobexSignUpUtils.login(email, password, new ValvobexSignUpListener() {
	        			
						public void onSuccess(String userId) {
							// Login was successful
							setResult(Activity.RESULT_OK);
							finish();
						}
						
						public void onError(String error) {
							// The null check sends a missing error code to the toast branch
							// instead of throwing.
							if(error != null && error.equals("USER_NOT_FOUND")) {
								runOnUiThread(new Runnable() {
									public void run() {
										// Display error dialog
										ValvobexDisplayUtils.displayYesNoDialog(ValvobexLoginActivity.this,
											getString(ValvobexResources.getResourceId("string/valvobex_text_login_error")),
											getString(ValvobexResources.getResourceId("string/valvobex_text_unknown_user")),
											null,
											getString(ValvobexResources.getResourceId("string/valvobex_text_ok")),
											null);
									}
								});
							}
							else {
								// Any error other than USER_NOT_FOUND, including a null one, gets
								// the same generic internal-error toast.
								runOnUiThread(new Runnable() {
									public void run() {
										ValvobexDisplayUtils.displayInternalErrorToast(ValvobexLoginActivity.this);
									}
								});
							}
						}
					});
	        	}
	        }
		});
	}
}
