/*
 * A header view that welcomes the user by app name and shows a horizontal strip of suggested users
 * with a follow-all button. setUsers rebuilds the strip, and updateUserImages refreshes each
 * user's picture after image fetches. The suggestion section stays hidden until setUsers finds at
 * least one user who is not already a favorite.
 */
package com.valvobex.features.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;

import java.util.List;

public class ValvobexSuggestFeedView extends LinearLayout {
	private ValvobexFeedActivity activity;

	public ValvobexSuggestFeedView(ValvobexFeedActivity activity) {
		super(activity);
		this.activity = activity;

		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_suggest_feed"), this);

		String welcomeStr = String.format(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_welcome_to_app")),
				ValvobexPreferences.instance.applicationData.appName);
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppName"))).setText(welcomeStr);

		findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.GONE);
	}

	public void setUsers(List<ValvobexUser> users) {
		// Adding users alternately at the end and at the start makes the strip grow from the
		// middle: for A, B, C, D the order becomes D, B, A, C.
		boolean parity = true;
		final LinearLayout usersLayout = (LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexSuggestUsersLayout"));
		usersLayout.removeAllViewsInLayout();

		int nUsers = 0;
		// Locking the list keeps other threads that lock the same list from changing it during the
		// loop.
		synchronized (users) {
			for (ValvobexUser u : users) {
				// Users already marked as favorites are skipped and not counted in nUsers.
				if (u.isFavorite)
					continue;
				nUsers++;
				ValvobexSuggestedUserView userView = new ValvobexSuggestedUserView(activity);
				userView.setUser(u);
				if (parity)
					usersLayout.addView(userView);
				else
					usersLayout.addView(userView, 0);
				parity = !parity;
			}
		}

		if (nUsers == 0) {
			findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.GONE);
			return;
		}

		findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.VISIBLE);
		Button followAllButton = (Button) findViewById(ValvobexResources.getResourceId("id/valvobexFollowAll"));
		followAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Follow all passes the controller's whole user list, including the favorites that
				// the strip skipped.
				ValvobexActionUtils.followUsers(ValvobexSuggestionsController.instance.users);
				findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.GONE);
			}
		});
		String followAllText;
		// For more than one user the plural text is formatted with the count, for example 3; a
		// single user gets the fixed text.
		if (nUsers > 1) {
			followAllText = String.format(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_follow_all_people_button")), nUsers);
		} else {
			followAllText = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_follow_all_button"));
		}
		followAllButton.setText(followAllText);

		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// After layout, the strip is scrolled so its middle is centred: a 900 px strip in
				// a 300 px view gives 450 - 150 = 300.
				int scrollX = usersLayout.getWidth() / 2 - ValvobexSuggestFeedView.this.getWidth() / 2;

				HorizontalScrollView horizontalScrollView = (HorizontalScrollView) usersLayout.getParent();
				horizontalScrollView.scrollTo(scrollX, 0);

				ViewTreeObserver obs = ValvobexSuggestFeedView.this.getViewTreeObserver();
				// The listener removes itself, so the centring runs once for each setUsers call.
				obs.removeGlobalOnLayoutListener(this);
			}
		});
	}

	public void updateUserImages() {
		LinearLayout usersLayout = (LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexSuggestUsersLayout"));
		for (int i = 0; i < usersLayout.getChildCount(); i++) {
			// Every child is cast to ValvobexSuggestedUserView, so only setUsers should add views
			// to this layout.
			ValvobexSuggestedUserView userView = (ValvobexSuggestedUserView) usersLayout.getChildAt(i);
			userView.updateImage();
		}
	}
}
