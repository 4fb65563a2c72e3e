/*
 * Formats users, counts and distances into display strings, loads images into ImageViews through
 * ValvobexImageRepository, and builds the SDK's dialogs and toasts. Name helpers fall back on
 * ValvobexPreferences.instance.user, and several helpers read application settings there. Image
 * helpers show a cached bitmap at once, or a placeholder while the repository fetches and notifies
 * a listener such as UpdateListListener. Dialog helpers look up their layouts by name through
 * ValvobexResources. displayCheckDialog hands its closing to DismissDialogRunnable, and
 * displayInitializingDialog stores a completion handler on ValvobexController.instance.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvobex.Valvobex;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexLoginRootActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.util.List;

/**
 * Static display helpers for names, counts, distances, images and dialogs. Many of them read the
 * shared ValvobexPreferences.instance or ValvobexController.instance state.
 */
public class ValvobexDisplayUtils {

	/**
	 * Clickable span drawn in a fixed color. A click goes to the optional listener, and with a
	 * null listener the click does nothing.
	 */
	public static class ClickSpan extends ClickableSpan {
		private OnClickListener mListener;
		private int mColor;
		public ClickSpan(int color, OnClickListener listener) {
			mColor = color;
			mListener = listener;
		}

		public void onClick(View widget) {
			if (mListener != null) mListener.onClick();
		}

		/**
		 * Overrides without calling super, so the span only recolors the text and adds no
		 * underline or link color.
		 */
		public void updateDrawState(TextPaint ds) {
			ds.setColor(mColor);
		}

		public static interface OnClickListener {
			void onClick();
		}
	}

	/**
	 * Wraps the adapter in an UpdateListListener so that each fetched image triggers a list
	 * refresh.
	 */
	public static ValvobexImageRepositoryListener getUpdateListListener( final Activity activity, final BaseAdapter adapter) {
		return new UpdateListListener(activity, adapter);
	}

	/**
	 * Makes the characters from start to end open the user's profile when tapped.
	 */
	public static void clickify(TextView view, int color, int start, int end, final ValvobexUser user, final Activity activity) {
		clickify(view, color, start, end, user, activity, null);
	}
	
	/**
	 * Marks the text from start (inclusive) to end (exclusive) as a colored clickable span. The
	 * default action opens the user's profile; a non-null customListener replaces it. Bounds
	 * outside the text make setSpan throw IndexOutOfBoundsException.
	 */
	public static void clickify(TextView view, int color, int start, int end, final ValvobexUser user, final Activity activity, ClickSpan.OnClickListener customListener) {
		ClickSpan.OnClickListener listener = new ClickSpan.OnClickListener() {
			@Override
			public void onClick() {
				ValvobexActionUtils.openUserProfile(activity, user);
			}
		};

		final CharSequence text = view.getText();
		if (customListener != null)
			listener = customListener;

		ClickSpan span = new ClickSpan(color, listener);

		// Spannable text gets the span in place, so no setText is needed. Any other text is copied
		// into a SpannableString, which is set back on the view.
		if (text instanceof Spannable) {
			((Spannable) text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString s = SpannableString.valueOf(text);
			s.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			view.setText(s);
		}

		// LinkMovementMethod is what routes taps to ClickableSpan.onClick; without it the span is
		// only colored. A LinkMovementMethod already on the view is kept.
		MovementMethod m = view.getMovementMethod();
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Cuts the string to maxLength characters and appends "...", so the result is three characters
	 * longer than maxLength. For example, "abcdef" with 4 gives "abcd...". Null and short strings
	 * are returned unchanged.
	 */
	public static String ellipsizeString(String str, int maxLength) {
		if (str != null && str.length() > maxLength) {
			return str.substring(0, maxLength) + "...";
		}
		return str;
	}

	/**
	 * Builds a short name. A null user falls back to the signed-in user from preferences, and if
	 * that is also null the result is empty. System users keep their full name; other users show
	 * the first word plus an initial.
	 */
	public static String getDisplayName(ValvobexUser aUser) {
		ValvobexUser user = aUser;
		
		if (user == null) {
			user = ValvobexPreferences.instance.user;
		}
		if (user == null)
			return "";
		
		// For a system user, returns the first name alone, or the first and last names in full.
		if (user.isSystem()) {
			if (user.lastName == null || user.lastName.equals("")) {
				return user.firstName;
			}
			return user.firstName + " " + user.lastName;
		}
		
		// Without a last name, the first-name field is split on spaces. One word is kept as is;
		// two words give the first word plus the initial of the second; three or more give the
		// first word plus the initial of the last.
		if (user.lastName == null || user.lastName.equals("")) {
			if (user.firstName == null)
				return "";
			else {
				int lastSpaceIndex = user.firstName.lastIndexOf(' ');
				if (lastSpaceIndex == -1) {
					return user.firstName;
				}

				int firstSpaceIndex = user.firstName.indexOf(' ');

				// exactly two names specified
				if (firstSpaceIndex == lastSpaceIndex) {
					// For example, "Ann Lee" (space at index 3) gives "Ann L.", while "Ann " with
					// a trailing space gives "Ann".
					if (user.firstName.length() <= firstSpaceIndex + 1) {
						// user gave an empty second name
						return user.firstName.substring(0, firstSpaceIndex);
					} else {
						// take the first character of the second name for display
						return user.firstName.substring(0, firstSpaceIndex + 2) + ".";
					}
				} else {
					// For example, "Ann Mae Lee" gives "Ann L."; a string ending in a space, such
					// as "Ann Mae ", gives only "Ann".
					if (user.firstName.length() <= lastSpaceIndex + 1) {
						return user.firstName.substring(0, firstSpaceIndex);
					} else {
						return user.firstName.substring(0, firstSpaceIndex) + " " + user.firstName.substring(lastSpaceIndex + 1, lastSpaceIndex + 2) +  ".";
					}
				}
			}
		} else {
			if (user.firstName == null)
				return user.lastName;
			else {
				// The last name is non-empty here, so charAt(0) is in range. For example, "Ann"
				// and "Lee" give "Ann L.".
				return user.firstName + " " + user.lastName.charAt(0) + "."; 
			} 
		}
	}

	/**
	 * Returns the full first and last name, skipping whichever is null, or the last name when it
	 * is empty. A null user throws.
	 */
	public static String getSocialDisplayName(ValvobexSocialNetworkUser user) {
		if (user.lastName == null || user.lastName.equals("")) {
			if (user.firstName == null)
				return "";
			else
				return user.firstName;
		} else {
			if (user.firstName == null)
				return user.lastName;
			else {
				return user.firstName + " " + user.lastName; 
			} 
		}
	}

	/**
	 * Follows the same rules as getSocialDisplayName. Unlike getDisplayName, a null user throws
	 * instead of falling back to the signed-in user.
	 */
	public static String getFullDisplayName(ValvobexUser aUser) {
		ValvobexUser user = aUser;
		if (user.lastName == null || user.lastName.equals("")) {
			if (user.firstName == null)
				return "";
			else
				return user.firstName;
		} else {
			if (user.firstName == null)
				return user.lastName;
			else {
				return user.firstName + " " + user.lastName; 
			} 
		}
	}

	/**
	 * Returns the text before the first space of firstName, or all of it when there is no space. A
	 * null user or null first name gives an empty string.
	 */
	public static String getFirstName(ValvobexUser user) {
		if (user != null && user.firstName != null) {
			int firstSpaceIndex = user.firstName.indexOf(' ');

			if (firstSpaceIndex == -1) {
				return user.firstName;
			} else {
				return user.firstName.substring(0, firstSpaceIndex);
			}
		}

		return "";
	}

	/**
	 * Joins at most the first two display names with the localized "and" word, so [A, B, C] gives
	 * "A and B". A null or empty list gives "".
	 */
	public static String getUserNamesList(Context context, List<ValvobexUser> userList) {
		String str = "";
		if (userList == null || userList.size() == 0) {
			return str;
		} else if (userList.size() == 1) {
			str = getDisplayName(userList.get(0));
		} else {
			str = getDisplayName(userList.get(0)) + " " + (context.getString(ValvobexResources.getResourceId("string/valvobex_text_and_word"))) + " " + getDisplayName(userList.get(1)); 
		}

		return str; 
	}

	/**
	 * Like getUserNamesList, but names up to three users, as in "A, B and C". A fourth or later
	 * user is not mentioned.
	 */
	public static String getUsersString(Context context, List<ValvobexUser> userList) {
		String str = "";
		if (userList == null || userList.size() == 0) {
			return str;
		} else if (userList.size() == 1) {
			str = getDisplayName(userList.get(0));
		} else {
			String andStr = " " + (context.getString(ValvobexResources.getResourceId("string/valvobex_text_and_word"))) + " " ;
			if (userList.size() == 2) {
				str = getDisplayName(userList.get(0)) + andStr + getDisplayName(userList.get(1));
			} else {
				str = getDisplayName(userList.get(0)) + ", " + getDisplayName(userList.get(1)) + andStr + getDisplayName(userList.get(2));
			}
		}

		return str; 
	}

	/**
	 * Shows the cached photo if the repository has it. Otherwise it shows the empty-user
	 * placeholder and requests the photo with the user-image flag set, passing the listener. A
	 * null user falls back to the signed-in user, which must then exist.
	 */
	public static void getUserImage(ValvobexUser aUser, ImageView imageView, ValvobexImageRepositoryListener listener) {
		ValvobexUser user = aUser;
		if (user == null)
			user = ValvobexPreferences.instance.user;
		Bitmap b = ValvobexImageRepository.instance.getImage(user.getPhotoUrl());
		if (b != null) {
			imageView.setImageBitmap(b);
		} else {
			imageView.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
			ValvobexImageRepository.instance.getImage(user.getPhotoUrl(), true, listener);
		}
	}

	/**
	 * Uses the same cache-or-placeholder flow as getUserImage, but for a social-network user and
	 * with no fallback when the user is null.
	 */
	public static void getSocialNetworkUserImage(ValvobexSocialNetworkUser user, ImageView imageView, ValvobexImageRepositoryListener listener) {
		Bitmap b = ValvobexImageRepository.instance.getImage(user.getPhotoUrl());
		if (b != null) {
			imageView.setImageBitmap(b);
		} else {
			imageView.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
			ValvobexImageRepository.instance.getImage(user.getPhotoUrl(), true, listener);
		}
	}

	/**
	 * Returns true when nothing is left to load: either the URL is null, or the bitmap was cached
	 * and set. On a cache miss it returns false and leaves the view untouched, starting a
	 * non-user-image fetch only if a listener was supplied.
	 */
	public static boolean getImage(String imageUrl, ImageView imageView,  ValvobexImageRepositoryListener listener) {
		if (imageUrl == null)
			return true;
		Bitmap b = ValvobexImageRepository.instance.getImage(imageUrl);
		if (b != null) {
			imageView.setImageBitmap(b);
			return true;
		} else {
			if (listener == null)
				return false;
			ValvobexImageRepository.instance.getImage(imageUrl, false, listener);
			return false;
		}
	}

	/**
	 * Asks the repository for the image without a listener, so no caller is notified when it
	 * arrives. Null URLs are ignored.
	 */
	public static void preLoadImage(String imageUrl, boolean isUserImage) {
		if (imageUrl == null)
			return;
		ValvobexImageRepository.instance.getImage(imageUrl, isUserImage, null);
	}
	/**
	 * Formats user.location.distance, dividing by 1000 for kilometers and by 1.6 more for miles,
	 * and keeps one decimal. A missing location or a zero distance gives null.
	 */
	public static String getDistanceString(ValvobexUser user) {
		if (user.location == null || user.location.distance == 0)
			return null;
		else {
			// The step after this truncates rather than rounds. For example, 2570 becomes 2.57 and
			// then "2.5 km"; in miles, 2.57 / 1.6 = 1.60625 becomes "1.6 mi".
			double distance = user.location.distance / 1000.0;
			if (ValvobexPreferences.instance.applicationData.distanceUnits == ValvobexApplicationData.DistanceUnits.MILES) {
				// convert to miles
				distance = distance / 1.6;
			}

			// round one digit after the dot
			distance = (int) (distance * 10.0) / (10.0);

			String distanceStr = distance + " ";
			if (ValvobexPreferences.instance.applicationData.distanceUnits == ValvobexApplicationData.DistanceUnits.KM) {
				distanceStr += "km";
			} else {
				distanceStr+= "mi";
			}

			return distanceStr;

		}
	}

	/**
	 * Reads the leading color as 0xRRGGBB and rebuilds it as a fully opaque color, dropping any
	 * alpha byte. For example, 0x3366CC gives rgb(0x33, 0x66, 0xCC). A value of -1 yields white.
	 */
	public static int getLeadingColor() {
		int c = (int) ValvobexPreferences.instance.applicationData.leadingColor;
	
		if (c == -1)
			return Color.rgb(255, 255, 255);

		return Color.rgb( (c & 0xff0000) >> 16, (c & 0xff00) >> 8, c & 0xff);
	}

	/**
	 * The activity's layout must contain a view with id valvobexProgress.
	 */
	public static void setProgressBar(Activity activity, boolean value) {
		if (value) {
			activity.findViewById(ValvobexResources.getResourceId("id/valvobexProgress")).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(ValvobexResources.getResourceId("id/valvobexProgress")).setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the zero, one or many form. The many form is a String.format pattern that takes the
	 * follower count as its only argument.
	 */
	public static String getFollowersString(Context context, ValvobexUser user) {
		if (user.numFollowers == 0) {
			return context.getString(ValvobexResources.getResourceId("string/valvobex_text_no_followers"));
		} else if (user.numFollowers == 1) {
			return context.getString(ValvobexResources.getResourceId("string/valvobex_text_one_follower"));
		} else {
			String manyFriendsString = context.getString(ValvobexResources.getResourceId("string/valvobex_text_many_followers"));
			return String.format(manyFriendsString, user.numFollowers);
		}
	}

	/**
	 * A null name selects the default menu icon instead of "valvobex_icon_null".
	 */
	public static int getIconFromName(String icon) {
		String iconStr = "drawable/valvobex_icon_" + icon;
		if (icon == null) {
			iconStr = "drawable/valvobex_default_menu_icon";
		}
		return ValvobexResources.getResourceId(iconStr);
	}
	
	/**
	 * Maps the controller's icon style to a drawable resource name, not an id. Any other value,
	 * including null, gets the same name as THREE_DOTS_IN_CIRCLE.
	 */
	public static String getIcon() {

		Valvobex.ValvobexIcon icon = ValvobexController.instance.icon;

		if (icon == Valvobex.ValvobexIcon.THREE_DOTS_IN_CIRCLE)
			return "drawable/valvobex_activation_icon_1";

		if (icon == Valvobex.ValvobexIcon.THREE_LINES)
			return "drawable/valvobex_activation_icon_2";

		if (icon == Valvobex.ValvobexIcon.THREE_DOTS)
			return "drawable/valvobex_activation_icon_3";

		if (icon == Valvobex.ValvobexIcon.PERSON)
			return "drawable/valvobex_activation_icon_4";

		// return the default icon
		return "drawable/valvobex_activation_icon_1";
	}

	/* this method displays a message to user that she is NOT signed in and asks her to sign in */
	public static void displaySignInDialog(final Activity activity, String actionName) {
		// Builds a translucent, title-less dialog, fills in the app name and action text, and
		// wires four buttons. Each button starts its activity for result with
		// VALVOBEX_CONNECT_REQUEST_CODE and then dismisses the dialog, so the result returns to
		// the calling activity.
		final Dialog signinDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

		// The attributes are read, changed and set back, and FLAG_DIM_BEHIND is added, because
		// dimAmount only has an effect together with that flag.
		final WindowManager.LayoutParams lp = signinDialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f;
		signinDialog.getWindow().setAttributes(lp);
		signinDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		signinDialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_radar_dialog"));

		// appname
		String welcomeMsg = String.format(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_welcome_to_app")), ValvobexPreferences.instance.applicationData.appName);
		((TextView) signinDialog.findViewById(ValvobexResources.getResourceId("id/valvobexAppName"))).setText(welcomeMsg); 

		String signinMessage = String.format(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_connect_basic")), actionName);
		((TextView) signinDialog.findViewById(ValvobexResources.getResourceId("id/valvobexSigninMessage"))).setText(signinMessage); 

		// Facebook button
		signinDialog.findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {
				// ValvobexProfileBridge receives the network and the action as string extras. The
				// two social buttons differ only in the network value.
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", "facebook");
				intent.putExtra("action", "login");
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
				signinDialog.dismiss();
			}
		});

		// Twitter button
		signinDialog.findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter")).setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", "twitter");
				intent.putExtra("action", "login");
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
				signinDialog.dismiss();
			}
		});

		// sign up button
		signinDialog.findViewById(ValvobexResources.getResourceId("id/valvobexSignUp")).setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, ValvobexSignUpRootActivity.class);						
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
				signinDialog.dismiss();
			}
		});
		
		// login button
		signinDialog.findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, ValvobexLoginRootActivity.class);						
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
				signinDialog.dismiss();
			}
		});
		// Exactly one login panel is visible: the email panel when email sign-up is enabled,
		// otherwise the social panel.
		if (ValvobexPreferences.instance.applicationData.emailSignUpEnabled) {
			signinDialog.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginEmailLayout")).setVisibility(View.VISIBLE);
			signinDialog.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginSocialLayout")).setVisibility(View.GONE);
		} else {
			signinDialog.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginEmailLayout")).setVisibility(View.GONE);
			signinDialog.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginSocialLayout")).setVisibility(View.VISIBLE);
		}

		// For a finishing activity the dialog is built and wired but never shown.
		if (!activity.isFinishing())
			signinDialog.show();
	}

	/**
	 * Shows a dimmed yes/no dialog in which each button reports BUTTON_POSITIVE or BUTTON_NEGATIVE
	 * to the optional listener. A null yesString hides the yes button.
	 */
	public static void displayYesNoDialog(final Activity activity, String displayTitle, String displayString, String yesString, String noString, final DialogInterface.OnClickListener listener) {
		final Dialog theDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

		final WindowManager.LayoutParams lp = theDialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f;
		theDialog.getWindow().setAttributes(lp);
		theDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		theDialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_yes_no_dialog"));

		// set the view title
		((TextView) theDialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoTitle"))).setText(displayTitle);

		// set the view's text
		((TextView) theDialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoString"))).setText(displayString);

		// set the text of the yes button
		((Button) theDialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes"))).setText(yesString);


		if (yesString != null) {
			theDialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes")).setVisibility(View.VISIBLE);
		} else {
			theDialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes")).setVisibility(View.GONE);
		}
		
		// set the text of the no button
		((Button) theDialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoNo"))).setText(noString);

		// Yes button
		theDialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes")).setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {
				// The listener receives the dialog itself as its DialogInterface and runs before
				// the dialog is dismissed.
				if (listener != null)
					listener.onClick(theDialog, DialogInterface.BUTTON_POSITIVE);
				theDialog.dismiss();
			}
		});

		// No button
		theDialog.findViewById(ValvobexResources.getResourceId("id/valvobexYesNoNo")).setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {
				if (listener != null)
					listener.onClick(theDialog, DialogInterface.BUTTON_NEGATIVE);
				theDialog.dismiss();
			}
		});

		if (!activity.isFinishing())
			theDialog.show();
	}
	
	

	/**
	 * Shows a brief confirmation. The check layout fades in over 200 ms; 1500 ms later,
	 * DismissDialogRunnable fades it out and closes the dialog.
	 */
	public static void displayCheckDialog(final Activity activity, String displayString) {
		final Dialog theDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

		final WindowManager.LayoutParams lp = theDialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f;
		theDialog.getWindow().setAttributes(lp);
		theDialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_check_dialog"));

		// set the check text
		((TextView) theDialog.findViewById(ValvobexResources.getResourceId("id/valvobexCheckText"))).setText(displayString);

		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(200);

		if (!activity.isFinishing())
			theDialog.show();

		// The fade-in starts and the dismissal is scheduled even when show was skipped for a
		// finishing activity.
		theDialog.findViewById(ValvobexResources.getResourceId("id/valvobexCheckLayout")).startAnimation(anim);

		// new Handler() binds to the calling thread's looper, so this method must run on a thread
		// that has one, normally the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new DismissDialogRunnable(theDialog), 1500);
	}

	/**
	 * Shows a short toast telling the user that an internal error occurred.
	 */
	public static void displayInternalErrorToast(final Activity aActivity) {
		Toast.makeText(aActivity,
				aActivity.getString(ValvobexResources.getResourceId("string/valvobex_text_internal_error")),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Abbreviates a count, truncating rather than rounding. For example, 999 gives "999", 1234
	 * "1K", 12345 "12K", 123456 "120K", 1234567 "1M", 123456789 "120M" and 2000000000 "2B".
	 * Negative values are below 1000 and are returned in full.
	 */
	public static String getDisplayNumber(int i) {
		if (i < 1000)
			return i + "";
		else if (i < 1000000) {
			if (i >= 100000) {
				int num = i / 10000;
				return (num * 10) + "K";
			} else {
				int num = i / 1000;
				return num + "K";
			}
		} else if (i < 1000000000) {
			if (i >= 100000000) {
				int num = i / 10000000;
				return (num * 10) + "M";
			} else {
				int num = i / 1000000;
				return num + "M";
			}
		}
		else if (i >= 1000000000){
			int num = i / 1000000000;
			return num + "B";
		} 
		return null;
	}

	/**
	 * Shows a cancelable "please wait" alert and stores a handler on ValvobexController.instance,
	 * replacing any handler stored there. When onInitCompleted is called, completionHandler runs
	 * on the UI thread and the alert is dismissed.
	 */
	public static void displayInitializingDialog(final Activity aActivity, final Runnable completionHandler) {
		// Create the alert dialogue
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				aActivity);

		// Add the title
		alertDialogBuilder.setTitle(aActivity.getString(ValvobexResources
				.getResourceId("string/valvobex_text_initializing")))
				.setIcon(android.R.drawable.ic_dialog_alert);

		// Add the message
		alertDialogBuilder
				.setMessage(
						aActivity.getString(ValvobexResources
								.getResourceId("string/valvobex_text_please_wait")))
				.setCancelable(true).setNeutralButton(aActivity.getString(ValvobexResources
								.getResourceId("string/valvobex_text_ok")),
						new DialogInterface.OnClickListener() {
							// Clearing the field means completionHandler is not run through this
							// dialog. The button closes the alert on its own.
							public void onClick(DialogInterface dialog, int id) {
								ValvobexController.instance.internalInitCompletionHandler = null;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Back or an outside tap cancels the alert, which clears the stored
							// handler just as OK does.
							public void onCancel(DialogInterface dialog) {
								ValvobexController.instance.internalInitCompletionHandler = null;
							}
						});

		// Create alert dialogue
		final AlertDialog alertDialog = alertDialogBuilder.create();

		// Show the alert dialogue
		if (!aActivity.isFinishing())
			alertDialog.show();

		// Add the completion handler to Valvobex ValvobexController
		ValvobexController.instance.internalInitCompletionHandler = new 
		ValvobexEventHandler() {

			// runOnUiThread puts completionHandler on the UI thread, whatever thread calls
			// onInitCompleted.
			@Override
			public void onInitCompleted() {
				// Call the completion handler
				aActivity.runOnUiThread(completionHandler);

				// Close the alert dialog
				alertDialog.dismiss();
			}

		};
	}
	
	/**
	 * On each fetched image, posts notifyDataSetChanged to the main looper, so the adapter is
	 * refreshed on the UI thread even when the fetch completes elsewhere. The activity argument is
	 * not stored.
	 */
	private static class UpdateListListener implements ValvobexImageRepositoryListener {
		private final BaseAdapter adapter;

		private UpdateListListener(final Activity activity, final BaseAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onImageFetched() {
			new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	};
	
}
