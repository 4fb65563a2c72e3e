/*
 * A feedback form with three tabs that each pick a message type, a star rating row shown only on
 * the first tab, and a text box whose contents the Done button sends through
 * ValvobexProtocolWrapper. onCreate wires the tabs and then selects the send-feedback tab, so
 * messageType is 4 once it returns. The send callback sets messageSent and shows a result dialog
 * on the UI thread. Closing that dialog, or coming back from any activity started here, sets
 * RESULT_OK and finishes. messageSent also lets a back press leave without the discard prompt,
 * which otherwise appears while the text box is not empty.
 */
package com.valvobex.features.feedback;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

public class ValvobexFeedbackActivity extends ValvobexFeatureActivity{

	/**
	 * The tab methods set this to 4, 2 or 1, and it is sent as is. sendFeedback also compares it
	 * with 4 to decide whether to read the rating.
	 */
	private int messageType;
	private ImageView userImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_feedback"));
		// Asks for the soft keyboard to be shown whenever this window takes input focus, so typing
		// can start at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedback")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setSendFeedback();
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBug")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setReportBug();
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequest")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setFeatureRequest();
			}
		});
		
		// Top user box
        if ( ValvobexPreferences.instance.user == null ||
			ValvobexPreferences.instance.user.photoUrl == null ||
			ValvobexPreferences.instance.user.photoUrl.equals("")) {

		// Hides the user box when there is no stored user or its photo URL is null or empty.
		// INVISIBLE keeps the box's space in the layout, where GONE would collapse it.
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserLayout")).setVisibility(View.INVISIBLE);
		}
		
		userImage = ((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserImage")));
		// When the fetch reports back, the same load is repeated inside runOnUiThread, because the
		// image view must be touched on the UI thread. The repeat passes no listener.
		ValvobexDisplayUtils.getUserImage(null, userImage, new ValvobexImageRepositoryListener() {
			@Override
			public void onImageFetched() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ValvobexDisplayUtils.getUserImage(null, userImage, null);
					}
				});
				
			}
		});
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserName"))).setText(ValvobexDisplayUtils.getDisplayName(null));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserDetails"))).setText("Android " + Build.VERSION.RELEASE);

		findViewById(ValvobexResources.getResourceId("id/valvobexDone")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sendFeedback();
			}
		});
		
		// Runs after all listeners are wired, so the form opens with type 4 selected and the
		// rating row visible.
		setSendFeedback();
		ValvobexDisplayUtils.setProgressBar(this, false);
	}
	
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	/**
	 * Does nothing when the text box is empty. Otherwise it sends the text, the current type and
	 * the rating to an identifier built from the app id and the fixed user id "_OWNER", then turns
	 * the progress bar on until onDone runs.
	 */
	protected void sendFeedback() {
		// Read before the async send and held final, so the callback sees the rating as it was at
		// send time. The bug and feature tabs hide the rating row and send 0.
		final int rating = messageType == 4 ? ((ValvobexRateUsView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUs"))).getRating() : 0;
		
		String message = ((EditText)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackEditText"))).getText().toString();
		// toString on the editor text gives a string here, so the empty check is the real guard.
		// Text made only of spaces is not empty and is sent.
		if (message != null && !message.equals("")) {
			
			ValvobexUserIdentifier user = new ValvobexUserIdentifier();
			user.appId = ValvobexPreferences.appId;
			user.userId = "_OWNER";
			// All view work below is posted with runOnUiThread, because this callback is not
			// assumed to run on the UI thread. messageSent is set first, outside that post.
			new ValvobexProtocolWrapper(new ValvobexEventListener(){				
				@Override
				public void onDone() {
					messageSent = true;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ValvobexDisplayUtils.setProgressBar(ValvobexFeedbackActivity.this, false);

							// A translucent dialog with no title bar. The 0.6 dimAmount only shows
							// because FLAG_DIM_BEHIND is added as well.
							final Dialog dialog = new Dialog(ValvobexFeedbackActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
							WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
						    params.dimAmount = 0.6f;
						    dialog.getWindow().setAttributes(params);
						    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							 dialog.setContentView (ValvobexResources.getResourceId("layout/valvobex_feedback_dialog"));
							// Only a rating of exactly 5 offers the store link. For example,
							// rating 5 shows the message and the rate button and relabels close as
							// the later button, while rating 3, or 0 from the other tabs, hides
							// both and leaves only close.
							if (rating == 5) {
								String message = getString(ValvobexResources.getResourceId("string/valvobex_text_post_feedback_popup_message_5stars"));
								 ((TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexMessage"))).setText(message);
								 dialog.findViewById(ValvobexResources.getResourceId("id/valvobexRateUsButton")).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										ValvobexEventLogger.instance.addFeatureViewedEvent("rateus");
										Uri packageURI;
										// The store link depends on the build target in
										// preferences. One target gets a web link and every other
										// target gets a market: URI, both built from this package
										// name.
										if (ValvobexPreferences.instance.builtForStore == Valvobex.ValvobexBuiltForStore.AMAZON )
											packageURI = Uri.parse("http://www.amazon.com/gp/mas/dl/android/" + getPackageName());
										else
											packageURI = Uri.parse("market://details?id=" + getPackageName());
										Intent goToMarket = new Intent(Intent.ACTION_VIEW, packageURI);
										// The dialog is dismissed before the store opens, so it is
										// gone when the user returns.
										dialog.dismiss();
										// Started for a result, so returning from the store
										// reaches onActivityResult, which finishes this screen.
										startActivityForResult(goToMarket, VALVOBEX_GENERAL_REQUEST_CODE);
									}
								});
								 String text = getString(ValvobexResources.getResourceId("string/valvobex_text_rate_us_later_button"));
								 ((Button)(dialog.findViewById(ValvobexResources.getResourceId("id/valvobexClose")))).setText(text);
							} else {
								((TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexMessage"))).setVisibility(View.GONE);
								dialog.findViewById(ValvobexResources.getResourceId("id/valvobexRateUsButton")).setVisibility(View.GONE);
							}
							
							// Set in both branches, so every result dialog can close the form. It
							// sets RESULT_OK and finishes before it dismisses the dialog.
							dialog.findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new View.OnClickListener() {
							    public void onClick(View v) {
							        setResult(RESULT_OK);
									finish();
							        dialog.dismiss();
							    }
								});
								 
							dialog.show();
		
							
						}
					});
					
					
				}
			}).sendMessage(user, message, messageType, rating, null);
			
			// Shown once the send has started. In this class only the onDone callback turns it off
			// again.
			ValvobexDisplayUtils.setProgressBar(this, true);
		}
		
	}
	
	/**
	 * Set by the send callback. Once it is true, onBackPressed leaves without asking.
	 */
	protected boolean messageSent;

	/**
	 * Resets all three tabs to the unselected look: arrows hidden, normal icons and the disabled
	 * text color. Each tab method calls this first and then highlights only its own tab.
	 */
	private void unhighlightAll() {
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackArrow")).setVisibility(View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugArrow")).setVisibility(View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestArrow")).setVisibility(View.GONE);
		
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_message_icon_normal"));
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_bug_icon_normal"));
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_idea_icon_normal"));
		
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/disabled")));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/disabled")));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/disabled")));
		
	}

	/**
	 * Leaves at once if a message was sent or the text box is empty. Otherwise it shows a yes/no
	 * dialog, and only the positive button runs the normal back handling, so any other button
	 * keeps the form and its text.
	 */
	public void onBackPressed() {
		if (messageSent) {
			super.onBackPressed();
			return;
		}
		String message = ((EditText)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackEditText"))).getText().toString();
		if (message != null && !message.equals("")) {
			
			String title = getString(ValvobexResources.getResourceId("string/valvobex_text_feedback_cancel_title"));
			String alertMessage = getString(ValvobexResources.getResourceId("string/valvobex_text_feedback_cancel_message"));
			String yes = getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button"));
			String no = getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button"));
			ValvobexDisplayUtils.displayYesNoDialog(this, title, alertMessage, yes, no, new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	switch (which){
		        	case DialogInterface.BUTTON_POSITIVE:
		        		// Outer-class super call, because a plain super inside the anonymous
		        		// listener would refer to the listener's own superclass.
		        		ValvobexFeedbackActivity.super.onBackPressed();
		                break;

		        	}
		        }		        
			});
		} else { 
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning activity ends this screen with RESULT_OK, whatever its request or result
		// code. The only one this class starts is the store page from the result dialog.
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Type 4 is the only type that shows the rating row, and sendFeedback reads the rating only
	 * for this type.
	 */
	private void setSendFeedback() {
		unhighlightAll();
		setMessageType(4);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUsLayout")).setVisibility(View.VISIBLE);
	
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackArrow")).setVisibility(View.VISIBLE);	
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_message_icon_pressed"));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/enabled")));
	}
	
	/**
	 * Same steps as setSendFeedback with type 2. setFeatureRequest below does the same with type
	 * 1, and both hide the rating row.
	 */
	private void setReportBug() {
		unhighlightAll();
		setMessageType(2);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUsLayout")).setVisibility(View.GONE);
		
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugArrow")).setVisibility(View.VISIBLE);	
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_bug_icon_pressed"));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/enabled")));
	}
	
	private void setFeatureRequest() {
		unhighlightAll();
		setMessageType(1);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUsLayout")).setVisibility(View.GONE);
		
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestArrow")).setVisibility(View.VISIBLE);	
		((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestIcon"))).setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_idea_icon_pressed"));
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestText"))).setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/enabled")));
	}
}
