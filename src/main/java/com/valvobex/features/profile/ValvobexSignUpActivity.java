/*
 * Signs a user up with a name, email, password and profile photo. Tapping the image opens an image
 * picker; the chosen photo comes back in onActivityResult and is uploaded, and only the URL from a
 * successful upload fills photoUrl. Done hides the keyboard, checks the email format, then checks
 * that every field and photoUrl are set, and calls ValvobexSignUpUtils.signUp with the password
 * passed through ValvobexUtils.getMd5. Success finishes with RESULT_OK; an email already in use,
 * or any other error, is shown on the UI thread and the screen stays open.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageUtils;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;

public class ValvobexSignUpActivity extends ValvobexFeatureActivity
{
	/**
	 * Set only by a successful photo upload; sign-up is refused while it is null or empty.
	 */
	protected String photoUrl;
	/**
	 * Name returned by the image intent, needed later to read the chosen photo in
	 * onActivityResult.
	 */
	protected String fileName;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_sign_up"));
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		initTitleBar(null, this.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_up")));
		
		findViewById(ValvobexResources.getResourceId("id/valvobexImage"))
			.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				fileName = ValvobexImageUtils.openImageIntent(ValvobexSignUpActivity.this);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone")).setVisibility(View.VISIBLE);
		findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone")).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				EditText nameEditText = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexUserName"));
				EditText emailEditText = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexEmail"));
				EditText passwordEditText = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexPassword"));
				
				InputMethodManager manager = (InputMethodManager)getSystemService(
						  Context.INPUT_METHOD_SERVICE);
				
					// The window keeps the soft keyboard visible, so it is hidden for each field
					// before the input is checked.
					manager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
					manager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
					manager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
					
					String userName = nameEditText.getText().toString();
					String email = emailEditText.getText().toString();
					// The email check runs first and returns, so an invalid email shows only its
					// own dialog even when other fields are empty.
					if (!ValvobexSignUpUtils.isValidEmail(email))
					{
						ValvobexDisplayUtils.displayYesNoDialog(ValvobexSignUpActivity.this,
								ValvobexSignUpActivity.this.getString(
										ValvobexResources.getResourceId("string/valvobex_text_sign_up_error")),
								ValvobexSignUpActivity.this.getString(
										ValvobexResources.getResourceId("string/valvobex_text_email_must_be_valid")),
										null,
								ValvobexSignUpActivity.this.getString(
										ValvobexResources.getResourceId("string/valvobex_text_ok")),
								null);
						return;
					}
					
					String password = passwordEditText.getText().toString();
					// A photo that was picked but whose upload failed still counts as missing
					// here.
					if (userName.equals("") || email.equals("") || password.equals("") || photoUrl == null ||
							photoUrl.equals(""))
					{
						ValvobexDisplayUtils.displayYesNoDialog(ValvobexSignUpActivity.this,
								ValvobexSignUpActivity.this.getString(
										ValvobexResources.getResourceId("string/valvobex_text_sign_up_error")),
								ValvobexSignUpActivity.this.getString(
										ValvobexResources.getResourceId("string/valvobex_text_all_values_are_mandatory")),
										null,
								ValvobexSignUpActivity.this.getString(
										ValvobexResources.getResourceId("string/valvobex_text_ok")),
								null);
					}
					else
					{
						// Only the getMd5 result of the password is sent, never the typed text.
						password = ValvobexUtils.getMd5(password);
						ValvobexSignUpUtils.signUp(email, password, userName, photoUrl, new ValvobexSignUpListener()
						{
							@Override
							public void onSuccess(String userId)
							{
								setResult(Activity.RESULT_OK);
								finish();
							}
	
							@Override
							public void onError(String errorCode)
							{
								// The null check guards the comparison. "USER_ALREADY_SIGNED_UP"
								// is the only code with its own message; every other error gets
								// the generic toast.
								if (errorCode != null &&
										errorCode.equals("USER_ALREADY_SIGNED_UP"))
								{
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											ValvobexDisplayUtils.displayYesNoDialog(ValvobexSignUpActivity.this,
													ValvobexSignUpActivity.this.getString(
															ValvobexResources.getResourceId("string/valvobex_text_sign_up_error")),
													ValvobexSignUpActivity.this.getString(
															ValvobexResources.getResourceId("string/valvobex_text_email_already_taken")),
															null,
													ValvobexSignUpActivity.this.getString(
															ValvobexResources.getResourceId("string/valvobex_text_ok")),
													null);
										}
									});
								}
								else
								{
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											ValvobexDisplayUtils.displayInternalErrorToast(ValvobexSignUpActivity.this);
										}
									});
								}
							}
						});
					}
				}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only a successful return from the photo chooser is handled, so a cancelled pick leaves
		// both the shown photo and photoUrl unchanged.
		if (resultCode == RESULT_OK && requestCode == VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE)
		{
			final Bitmap imageBitmap = ValvobexImageUtils.getPhotoFromIntent(this, intent, ValvobexImageUtils.ResizeMode.PROFILE, fileName);
			// When no bitmap can be read, no progress indicator is shown and no upload starts.
			if (imageBitmap == null)
			{
				return;
			}
			
			// The spinner stays visible until the upload ends in either gotUrl or onError.
			findViewById(ValvobexResources.getResourceId("id/scringoProgress2")).setVisibility(View.VISIBLE);
			
			ValvobexEventListener listener = new ValvobexEventListener()
			{
				@Override
				public void gotUrl(String photoUrl)
				{
					// The field is set in the upload callback before the UI update is posted, so
					// the Done handler can use it even before the image is redrawn.
					ValvobexSignUpActivity.this.photoUrl = photoUrl;
					ValvobexSignUpActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							final ImageView img = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexImage"));
							img.setPadding(0, 0, 0, 0);
							
							// A rounded copy of the local bitmap is shown, not an image fetched
							// from the returned URL.
							Bitmap roundedBitmap = ValvobexImageUtils.getRoundedCornerBitmap(imageBitmap, 5);
							img.setImageBitmap(roundedBitmap);
							
							findViewById(ValvobexResources.getResourceId("id/scringoProgress2")).setVisibility(View.GONE);
							// Once the photo is in place, both the spinner and the settings icon
							// are hidden.
							findViewById(ValvobexResources.getResourceId("id/valvobexSettingsIcon")).setVisibility(View.GONE);
						}
					});
				}
				
				@Override
				public void onError(String error)
				{
					// A failed upload keeps the photo as it was, and ends the progress.
					ValvobexSignUpActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							findViewById(ValvobexResources.getResourceId("id/scringoProgress2")).setVisibility(View.GONE);
						}
					});
				}
			};
			
			ValvobexSignUpUtils.uploadPhoto(imageBitmap, listener);
		}
	}
}
