/*
 * Lets the user edit a short bio, stored as customString1 of the cached user in
 * ValvobexPreferences, with a live count of characters left out of 140. Done copies the bio into a
 * new ValvobexUser carrying only appId, userId and customString1, updates the cache at once, and
 * sends the user with setUserData while a progress bar shows. The reply hides the bar, notifies
 * user observers and finishes with RESULT_OK. Back leaves at once when the text matches the cached
 * bio, and asks for confirmation otherwise.
 */
package com.valvobex.features.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexProfileEditBio extends ValvobexFeatureActivity
{
	private EditText editText;
	private TextView charsLeft;
	
	private static final int MAX_TEXT_LEN = 140;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_edit_bio"));
		
		charsLeft = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexBioChars"));
		// This starting count is replaced further down, once the stored bio has been loaded.
		charsLeft.setText("" + MAX_TEXT_LEN);
		
		editText = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexBioEditText"));
		
		findViewById(ValvobexResources.getResourceId("id/valvobexDone"))
				.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						String bio = editText.getText().toString();
						ValvobexUser user = new ValvobexUser();
						user.appId = ValvobexPreferences.instance.user.appId;
						user.userId = ValvobexPreferences.instance.user.userId;
						user.customString1 = bio;
						// The cache changes before the request is sent, so from here on
						// onBackPressed compares the field against the new bio.
						ValvobexPreferences.instance.user.customString1 = bio;
						
						new ValvobexProtocolWrapper(new ValvobexEventListener()
						{
							// Runs when setUserData completes: the progress bar is hidden on the
							// UI thread, while setResult and finish are called directly.
							public void onDone()
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										ValvobexDisplayUtils.setProgressBar(ValvobexProfileEditBio.this, false);
									}
								});
								
								ValvobexController.notifyUserObservers(false);
								setResult(RESULT_OK);
								finish();
							}
						}).setUserData(user);
						
						ValvobexDisplayUtils.setProgressBar(ValvobexProfileEditBio.this, true);
					}
				});
		
		editText.setText(ValvobexPreferences.instance.user.customString1);
		// Count for the loaded bio: for example, a 20-character bio shows 120. The watcher then
		// keeps the count current on every edit.
		charsLeft.setText("" + (MAX_TEXT_LEN - editText.length()));
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				charsLeft.setText("" + (MAX_TEXT_LEN - s.length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		ValvobexDisplayUtils.setProgressBar(this, false);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	public void onBackPressed()
	{
		// Compares the field with the cached bio; if the cached value is null, any text, even
		// empty, counts as a change and the dialog is shown.
		if (editText.getText().toString().equals(ValvobexPreferences.instance.user.customString1))
		{
			super.onBackPressed();
		}
		else
		{
			ValvobexDisplayUtils.displayYesNoDialog(this,
				getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_edit_message_title")),
				getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_edit_message_description")),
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
							// Calls the parent's back handling directly, because this override
							// would only show the dialog again; the other button does nothing
							// here.
							ValvobexProfileEditBio.super.onBackPressed();
							break;
						}
					}
				});
		}
	}
}
