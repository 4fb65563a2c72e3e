/*
 * Presents two score lists as one list view: the top scores first, then the user's area. getCount
 * and getItem treat a null list as empty and map each position into one list or the other. getView
 * reuses rows through a ViewHolder kept in each row's tag, then fills in the image, name, score
 * and rank, and shows a separator where the user's area begins. Tapping the name or image opens
 * sign-up for the current anonymous user and a profile for anyone else. setScores only swaps the
 * lists, so the caller must call notifyDataSetChanged.
 */
package com.valvobex.features.scores;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexScore;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.text.DecimalFormat;
import java.util.List;

public class ValvobexScoresAdapter extends BaseAdapter {
	/**
	 * Either list may be null, and null counts as empty; setScores(null, null) gives a list with
	 * no rows.
	 */
	private List<ValvobexScore> topScores,userArea;
	private LayoutInflater inflater;
	/**
	 * Built once from the activity and this adapter, then passed to every getUserImage call.
	 */
	private ValvobexImageRepositoryListener updateListListener;
	private Activity activity;
	/**
	 * A single field, overwritten on each getView with the holder of the row being bound.
	 */
	private ViewHolder viewHolder;
	/**
	 * Groups digits in threes, so 1234567 becomes "1,234,567" under a locale that uses comma
	 * grouping.
	 */
	private DecimalFormat formatter = new DecimalFormat("###,###,###,###");

	public ValvobexScoresAdapter(ValvobexScoresActivity activity) {
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(this.activity, this);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		int nTopScores;
		// A new row is inflated without a parent, and its holder is kept in the tag so recycled
		// rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_score_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.userImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
			viewHolder.nameText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoListItemText1"));
			viewHolder.scoreText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoListItemText2"));
			viewHolder.positionText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoListItemText3"));
			viewHolder.guestLabel = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoListItemText4"));
			viewHolder.sectionSeparator = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexSearch"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ValvobexScore score = (ValvobexScore) getItem(position);
		// getItem returns null when the position is past topScores and userArea is null; such a
		// row is returned unfilled.
		if (score == null) {
			return convertView;
		}
		nTopScores = 0;
		if (topScores != null) {
			nTopScores = topScores.size();
		}
		// The separator marks the first user-area row; with 10 top scores that is position 10. It
		// stays hidden when there are no top scores, and it is explicitly hidden otherwise because
		// rows are recycled.
		if (nTopScores != 0 && position == nTopScores) {
			viewHolder.sectionSeparator.setVisibility(View.VISIBLE);
		} else {
			viewHolder.sectionSeparator.setVisibility(View.GONE);
		}
		// Image and name are set only when the score has a user; otherwise a recycled row's are
		// cleared.
		if(score.user != null){
			ValvobexDisplayUtils.getUserImage(score.user, viewHolder.userImage,
					updateListListener);
			if(score.user.isAnonymous())
				viewHolder.nameText.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_guest")));
			else
				viewHolder.nameText.setText(ValvobexDisplayUtils.getDisplayName(score.user));
		} else {
			viewHolder.userImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
			viewHolder.nameText.setText("");
		}

		// The guest label appears only when the row belongs to the current user and that user is
		// anonymous.
		if (score.user != null && score.user.isMe() && score.user.isAnonymous()) {
			viewHolder.guestLabel.setVisibility(View.VISIBLE);
		} else {
			viewHolder.guestLabel.setVisibility(View.GONE);
		}

		String scoreStr = formatter.format(score.score);
		viewHolder.scoreText.setText(scoreStr);
		viewHolder.positionText.setText("" + score.position);

		viewHolder.nameText.setTextColor(ValvobexDisplayUtils.getLeadingColor());

		// A new listener is made for each bind so it captures this row's score, not the score of
		// an earlier row that used the same view.
		View.OnClickListener onUserClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if(score.user == null)
					return;
				// The current user is found by equals against ValvobexPreferences.instance.user;
				// other users open the profile with the general request code.
				if (score.user.equals(ValvobexPreferences.instance.user) &&
						score.user.isAnonymous()) {
					Intent intent = new Intent(activity,
							ValvobexSignUpRootActivity.class);
					activity.startActivity(intent);
				} else {
					Intent intent = new Intent(activity,
							ValvobexProfileActivity.class);
					intent.putExtra("user", new ValvobexUserIdentifier(score.user));
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			}
		};
		
		viewHolder.nameText.setOnClickListener(onUserClickListener);
		viewHolder.userImage.setOnClickListener(onUserClickListener);

		return convertView;
	}

	/**
	 * Caches one row's child views so binding does not search the layout again.
	 */
	private class ViewHolder {
		public TextView nameText;
		public TextView scoreText;
		public TextView positionText;
		public TextView guestLabel;
		public ImageView userImage;
		public ImageView sectionSeparator;

	}

	/**
	 * For example, 10 top scores and 3 user-area scores give 13 rows.
	 */
	public int getCount() {
		int nTopScores = 0;
		if (topScores != null) {
			nTopScores = topScores.size();
		}
		int nUserArea = 0;
		if (userArea != null) {
			nUserArea = userArea.size();
		}
		return nTopScores + nUserArea;
	}

	/**
	 * With 10 top scores, position 12 maps to userArea.get(2); with topScores null, positions
	 * index userArea directly.
	 */
	public Object getItem(int position) {
		int nTopScores = 0;
		if (topScores != null) {
			nTopScores = topScores.size();
		}
		if (position < nTopScores) {
			return topScores.get(position);
		}
		if (userArea != null) {
			return userArea.get(position - nTopScores);
		}
		return null;
	}

	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Stores the given lists without copying them and does not refresh the view.
	 */
	public void setScores(List<ValvobexScore> aTopScores, List<ValvobexScore> aUserArea) {
		topScores = aTopScores;
		userArea = aUserArea;
	}
}
