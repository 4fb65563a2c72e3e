/*
 * Lets a signed-in user edit the display name and photo, connect or sign out Facebook, Twitter and
 * email accounts, and change the password. The activity registers as a controller observer in
 * onCreate and unregisters in onDestroy. gotUserData reruns updateData and closes the screen once
 * no account remains connected. For a new photo, tapping the image starts a chooser and keeps the
 * returned file name. onActivityResult then decodes and uploads the picture and stores the
 * resulting URL in photoUrl. Done sends the name and that URL to the server and copies them into
 * the shared preferences when the server finishes. Leaving with unsaved changes asks for
 * confirmation first.
 */
package com.valvobex.features.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexImageUtils;
import com.valvobex.utils.ValvobexSignUpUtils;

public class ValvobexSignUpSettingsActivity extends ValvobexFeatureActivity implements ValvobexControllerObserver {
	/**
	 * Set only when a photo upload reports a URL. Null or empty means no new photo, which Done and
	 * onBackPressed both check.
	 */
	protected String photoUrl;
	/**
	 * The name returned by openImageIntent, handed back to getPhotoFromIntent when the chooser
	 * result arrives.
	 */
	protected String fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_sign_up_settings"));
		// Paired with unregisterObserver in onDestroy, so controller callbacks stop reaching a
		// destroyed screen.
		ValvobexController.registerObserver(this);
		
		initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_settings")));
		
		findViewById(ValvobexResources.getResourceId("id/valvobexImage")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fileName = ValvobexImageUtils.openImageIntent(ValvobexSignUpSettingsActivity.this);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone")).setVisibility(View.VISIBLE);

		findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText nameEditText = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexUserName"));
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before any dialog or finish, so it does not stay over the
				// next screen.
				imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
				
				String fullName = nameEditText.getText().toString();
				// Only an exactly empty name is rejected; a name of spaces passes. The dialog has
				// only an OK button and no listener, so it just blocks the save.
				if (fullName.equals("")) {
					ValvobexDisplayUtils.displayYesNoDialog(ValvobexSignUpSettingsActivity.this, 
							getString(ValvobexResources.getResourceId("string/valvobex_text_settings")), 
							getString(ValvobexResources.getResourceId("string/valvobex_text_all_values_are_mandatory")), null, 
							getString(ValvobexResources.getResourceId("string/valvobex_text_ok")),  null);
					return;
				}
				
				// The name is unchanged and no photo was uploaded, so the screen closes without a
				// server call.
				if (fullName.equals(ValvobexDisplayUtils.getFullDisplayName(ValvobexPreferences.instance.user)) && 
						(photoUrl == null || photoUrl.equals(""))) {
					finish();
					return;
				}
				
				// The whole entered name goes into firstName, and lastName is cleared, both here
				// and in onDone.
				ValvobexUser user = new ValvobexUser();
				user.firstName = fullName;
				user.lastName = "";
				// The local copy is written before the server call. onDone later copies
				// emailDisplayName into the cached user, so the two stay the same after
				// completion.
				ValvobexPreferences.instance.userInfo.emailDisplayName = fullName;
				
				// A photo URL is sent and stored only when an upload succeeded; otherwise the
				// server request carries no photo change.
				if (photoUrl != null && !photoUrl.equals("")) {
					user.photoUrl = photoUrl;
					ValvobexPreferences.instance.userInfo.emailPhotoUrl = photoUrl;
				}
				ValvobexPreferences.instance.write();
				
				ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(new ValvobexEventListener() {
					@Override
					public void onDone() {
						ValvobexPreferences.instance.user.firstName = ValvobexPreferences.instance.userInfo.emailDisplayName;
						ValvobexPreferences.instance.user.lastName = "";
						
						if (photoUrl != null && !photoUrl.equals("")) {
							ValvobexPreferences.instance.user.photoUrl = photoUrl;
						}
						// Lets registered observers refresh from the updated cached user before
						// this screen closes.
						ValvobexController.notifyUserObservers(false);
						
						finish();
					}
				});
				protocol.setUserData(user);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ValvobexSignUpSettingsActivity.this, ValvobexProfileBridge.class);
				intent.putExtra("network", "facebook");
				intent.putExtra("action", "connect");
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ValvobexSignUpSettingsActivity.this, ValvobexProfileBridge.class);
				intent.putExtra("network", "twitter");
				intent.putExtra("action", "connect");
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSignOut")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The numeric argument differs per panel: 3 from the Twitter panel, 2 from
				// Facebook and 1 from email.
				ValvobexSignUpUtils.signOut(ValvobexSignUpSettingsActivity.this, 3);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSignOut")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ValvobexSignUpUtils.signOut(ValvobexSignUpSettingsActivity.this, 2);
			}
		});	
		
		findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileEmailSignOut")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ValvobexSignUpUtils.signOut(ValvobexSignUpSettingsActivity.this, 1);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexChangePassword")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexSignUpSettingsActivity.this, ValvobexChangePasswordActivity.class);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		// Change password applies only to email accounts, so it is hidden otherwise.
		if (!ValvobexPreferences.isConnectedToEmail()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexChangePassword")).setVisibility(View.GONE);
		}
		
		updateData();
	}
		
	/**
	 * Refreshes the name, photo and account panels, and returns true when Facebook, Twitter or
	 * email is connected. gotUserData closes the screen on false. The result reflects connection
	 * state only, even when a disabled agent later hides that panel.
	 */
	private boolean updateData() {
		boolean returnValue = false;
		
		((EditText)findViewById(ValvobexResources.getResourceId("id/valvobexUserName"))).
			setText(ValvobexDisplayUtils.getFullDisplayName(ValvobexPreferences.instance.user));
		
		final ImageView imageView = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexImage"));
		// The image may not be cached yet. When it arrives, the UI thread asks again with a null
		// listener, which draws it without starting another fetch cycle.
		ValvobexDisplayUtils.getUserImage(ValvobexPreferences.instance.user, imageView, new ValvobexImageRepositoryListener() {
			@Override
			public void onImageFetched() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ValvobexDisplayUtils.getUserImage(ValvobexPreferences.instance.user, imageView, null);
					}
				});
			}
		});
		
		if (!ValvobexPreferences.isUserConnectedToFacebook()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSigned")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setVisibility(View.VISIBLE);
			
		}
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSigned")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setVisibility(View.GONE);
			((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSignedText"))).
				setText(ValvobexPreferences.instance.userInfo.facebookFirstName + " " +
						ValvobexPreferences.instance.userInfo.facebookLastName);
			returnValue = true;
		}
		
		if (!ValvobexPreferences.isUserConnectedToTwitter()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSigned")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSigned")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setVisibility(View.GONE);
			((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSignedText"))).
				setText(ValvobexPreferences.instance.userInfo.twitterDisplayName);
			
			returnValue = true;
		}
		
		// Runs after the connection checks so a disabled network's panels are hidden whatever its
		// connection state; reordering would let them reappear.
		if (!ValvobexTwitterAgent.isEnabled()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterSigned")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileTwitterConnect")).setVisibility(View.GONE);
		}
		
		if (!ValvobexFacebookAgent.isEnabled()) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookSigned")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileFacebookConnect")).setVisibility(View.GONE);
		}
		
		if (ValvobexPreferences.instance.user.email != null && !ValvobexPreferences.instance.user.email.equals("")) {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileEmailSigned")).setVisibility(View.VISIBLE);
			((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileEmailSignedText"))).
				setText(ValvobexPreferences.instance.user.email);
			
			returnValue = true;
		}
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelProfileEmailSigned")).setVisibility(View.GONE);
		}
		
		return returnValue;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only chooser results are handled here; results from the connect bridge and change
		// password need no action on this screen.
		if (resultCode == RESULT_OK && requestCode == VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE) {
			final Bitmap imageBitmap = ValvobexImageUtils.getPhotoFromIntent(this, data, ValvobexImageUtils.ResizeMode.PROFILE, fileName);
			
			// A null bitmap, such as when no usable picture came back, stops quietly with no
			// progress shown.
			if (imageBitmap == null) {
				return;
			}
			
			findViewById(ValvobexResources.getResourceId("id/scringoProgress2")).setVisibility(View.VISIBLE);
			
			ValvobexEventListener listener = new ValvobexEventListener() {
				@Override
				public void gotUrl(String url) {
					// Stored before the UI update, so Done sends the new URL even if the preview
					// has not redrawn yet.
					photoUrl = url;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageView imageView = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexImage"));
							imageView.setPadding(0, 0, 0, 0);
							// The preview gets rounded corners of radius 5, and the padding is
							// cleared first so the picture fills the view.
							Bitmap displayedBitmap = ValvobexImageUtils.getRoundedCornerBitmap(imageBitmap, 5);
							imageView.setImageBitmap(displayedBitmap);
							
							findViewById(ValvobexResources.getResourceId("id/scringoProgress2")).setVisibility(View.GONE);
						}
					});
				}

				@Override
				public void onError(String error) {
					// A failed upload keeps the photo as it was, and ends the progress.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(ValvobexResources.getResourceId("id/scringoProgress2")).setVisibility(View.GONE);
						}
					});
				}
			};
			ValvobexSignUpUtils.uploadPhoto(imageBitmap, listener);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexController.unregisterObserver(this);
	}
	
	@Override
	public void gotApplicationData() {
	}

	@Override
	public void gotUserData(boolean isConnect) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A user update that leaves no connected account, for example after signing out
				// the last one, closes settings.
				if (!updateData()) {
					finish();
				}
			}
		});
	}

	@Override
	public void closeButtonClicked() {
	}

	@Override
	public void userCreated() {
	}

	@Override
	public void userScoreCoinsUpdated() {
	}
	
	@Override
	public void onBackPressed() {
		EditText editText= (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexUserName"));
		// Leaving is direct only when no photo was uploaded and the name matches the stored one.
		// This compares photoUrl to null only, while Done also treats an empty string as no photo.
		if (photoUrl == null && editText.getText().toString().equals(ValvobexDisplayUtils.getFullDisplayName(ValvobexPreferences.instance.user))) {
			super.onBackPressed();
			return;
		}
		
		ValvobexDisplayUtils.displayYesNoDialog(this, 
				getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_edit_message_title")), 
				getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_edit_message_description")), 
				getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")), 
				getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button leaves; the cancel button just dismisses the dialog and
				// keeps the edits.
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Calls the superclass back handling directly, skipping this override so the
					// dialog is not shown again.
					ValvobexSignUpSettingsActivity.super.onBackPressed();
					break;
				}
			}
		});
	}
}
