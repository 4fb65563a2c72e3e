/*
 * Handles following, unfollowing and opening the profiles of other users. onClickFollow and
 * followUsers send a follow or unfollow request through ValvobexProtocolWrapper. When its listener
 * reports completion, they flip the user's isFavorite flag and copy the change into
 * ValvobexFriendsController. onClickFollow also keeps a ValvobexFollowButton in step, while
 * setFollowButton styles a plain Button from the same flag.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;

import java.util.List;

public class ValvobexActionUtils {
	public static void onClickFollow(final Activity context,
			final ValvobexUser otherUser, final ValvobexFollowButton followButton) {

		// Following needs a signed-in, non-anonymous user; without one a sign-in dialog is shown
		// and no request is sent.
		if (ValvobexPreferences.instance.user == null
				|| ValvobexPreferences.instance.user.isAnonymous()) {
			ValvobexDisplayUtils
					.displaySignInDialog(
							context,
							context
									.getString(ValvobexResources
											.getResourceId("string/valvobex_text_follow_connect_message")));
			return;
		}

		ValvobexEventListener responseListener = new ValvobexEventListener() {

			@Override
			public void onDone() {
				// The request below was chosen from the flag before the call, so completion means
				// the flag is now the opposite; e.g. a user with isFavorite false got addFollowing
				// and becomes true here.
				otherUser.isFavorite = !otherUser.isFavorite;

				// onDone may run off the UI thread, so view updates are posted to it.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						followButton.setFollowing(followButton.getContext(),
								otherUser.isFavorite);
						followButton.setEnabled(true);
					}
				});

				if (otherUser.isFavorite) {
					ValvobexFriendsController.instance.addFollowing(otherUser);
				} else {
					ValvobexFriendsController.instance.removeFollowing(otherUser);
				}
			}
		};

		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(
				responseListener);
		// The flag still holds the old value here, so a followed user is unfollowed and an
		// unfollowed one is followed.
		if (otherUser.isFavorite) {
			wrapper.removeFollowing(otherUser);
		} else {
			wrapper.addFollowing(otherUser);
		}

		// The button stays disabled until onDone re-enables it, which blocks repeated taps while
		// the request is pending.
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				followButton.setEnabled(false);
			}
		});
	}

	public static void setFollowButton(Context context, ValvobexUser otherUser,
			Button followButton) {
		// Followed users get the "following" text, the gray style and a pressed look; others get
		// the "follow" text, the white style and an unpressed look.
		if (otherUser.isFavorite) {
			followButton
					.setText(context
							.getString(ValvobexResources
									.getResourceId("string/valvobex_text_following_button")));
			followButton.setTextAppearance(context, ValvobexResources
					.getResourceId("style/grayBoldShadowedText"));
			followButton.setPressed(true);
		} else {
			followButton
					.setText(context
							.getString(ValvobexResources
									.getResourceId("string/valvobex_text_follow_button")));
			followButton.setTextAppearance(context, ValvobexResources
					.getResourceId("style/whiteBoldShadowedText"));
			followButton.setPressed(false);
		}
	}

	public static void followUsers(List<ValvobexUser> users) {
		for (final ValvobexUser otherUser : users) {
			ValvobexEventListener responseListener = new ValvobexEventListener() {

				@Override
				public void onDone() {
					otherUser.isFavorite = !otherUser.isFavorite;
					if (otherUser.isFavorite) {
						ValvobexFriendsController.instance
								.addFollowing(otherUser);
					} else {
						ValvobexFriendsController.instance
								.removeFollowing(otherUser);
					}
				}
			};
			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(
					responseListener);
			// Only users not yet followed get a request; users already followed are left alone, so
			// this never unfollows.
			if (!otherUser.isFavorite) {
				wrapper.addFollowing(otherUser);
			}
		}
	}

	public static interface ClickFollowListener {
		public void onDone();
	}

	public static void openUserProfile(Activity context, ValvobexUser user) {
		Intent newIntent = new Intent(context, ValvobexProfileActivity.class);
		// The profile screen receives a ValvobexUserIdentifier built from the user under the
		// "user" extra, not the user object itself.
		newIntent.putExtra("user", new ValvobexUserIdentifier(user));
		context.startActivityForResult(newIntent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}
}
