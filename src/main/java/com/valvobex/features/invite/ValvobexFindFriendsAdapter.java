/*
 * Supplies rows for the find-friends list from two shared user lists, the Facebook agent's app
 * users and the Twitter agent's app users. Without a search the rows are a Facebook header, its
 * users, a Twitter header and its users; getCount recomputes the section sizes that getItem then
 * uses to map a position to a header or a user. With a search, getCount rebuilds a list filtered
 * by name prefix and getItem indexes into it. getView fills one recycled layout that holds both a
 * section part and a user part, showing one and hiding the other. Each read of an agent list holds
 * that list's lock.
 */
package com.valvobex.features.invite;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.List;

public class ValvobexFindFriendsAdapter extends BaseAdapter {

	/**
	 * The two header kinds differ only in network text, icon and button behaviour.
	 */
	enum FindFriendsType {
		FACEBOOK_HEADER, TWITTER_HEADER, USER
	}

	/**
	 * One list row; user is set only for USER rows and stays null for headers.
	 */
	class FindFriendsItem {
		public FindFriendsType type;
		public ValvobexUser user;
	}

	/**
	 * Caches the child views of one inflated row so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		public ImageView sectionImageView;
		public ValvobexFollowButton userButton;
		public Button sectionButton;
		public ValvobexAppImage appImage;
		public TextView distanceView;
		public ImageView userImage;
		public View sectionView;
		public View userView;
		public TextView sectionTextView;
		public TextView userNameView;
	}

	private LayoutInflater inflater;
	private ValvobexFindFriendsActivity activity;
	/**
	 * Holds only the holder of the row bound in the current getView call; it is reassigned on
	 * every call.
	 */
	private ViewHolder viewHolder;
	/**
	 * Passed to every user-image load; it is built from the activity and this adapter.
	 */
	private ValvobexImageRepositoryListener updateListListener;

	public ValvobexFindFriendsAdapter(ValvobexFindFriendsActivity activity) {
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.updateListListener = ValvobexDisplayUtils.getUpdateListListener(
				activity, this);
	}

	/**
	 * New rows are inflated and tagged with a holder; recycled rows reuse the tagged one. Because
	 * views are recycled, each branch resets the visibility, text and click listeners it uses,
	 * otherwise a row would keep the state of the item it showed before.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources
					.getResourceId("layout/valvobex_user_section_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.userButton = (ValvobexFollowButton) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserItemFollow"));
			viewHolder.userImage = (ImageView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserItemUserImage"));
			viewHolder.appImage = (ValvobexAppImage) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserItemAppImage"));
			viewHolder.userNameView = (TextView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserItemUserName"));
			viewHolder.distanceView = (TextView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserItemDistance"));
			viewHolder.sectionView = convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserSectionSection"));
			viewHolder.userView = convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserSectionUser"));
			viewHolder.sectionTextView = (TextView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserSectionSectionText"));
			viewHolder.sectionImageView = (ImageView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserSectionSectionImage"));
			viewHolder.sectionButton = (Button) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserSectionSectionButton"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// getItem relies on sectionSizes or searchedUsers as last computed by getCount, so the two
		// must stay in step.
		final FindFriendsItem item = (FindFriendsItem) getItem(position);
		if (item.type == FindFriendsType.FACEBOOK_HEADER
				|| item.type == FindFriendsType.TWITTER_HEADER) {
			viewHolder.sectionView.setVisibility(View.VISIBLE);
			viewHolder.userView.setVisibility(View.GONE);
			viewHolder.sectionButton.setVisibility(View.VISIBLE);
			viewHolder.sectionImageView.setVisibility(View.VISIBLE);
			if (item.type == FindFriendsType.FACEBOOK_HEADER) {
				viewHolder.sectionTextView
						.setText(activity
								.getString(ValvobexResources
										.getResourceId("string/valvobex_text_facebook_friends_title")));
				viewHolder.sectionImageView
						.setImageResource(ValvobexResources
								.getResourceId("drawable/valvobex_facebook_shade_icon"));
				// When connected the button follows every Facebook app user; otherwise it opens
				// ValvobexProfileBridge with a Facebook login request, returning under the connect
				// request code.
				if (ValvobexPreferences.isConnectedToFacebook()) {
					viewHolder.sectionButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_black_button"));					
					viewHolder.sectionButton
							.setText(activity
									.getString(ValvobexResources
											.getResourceId("string/valvobex_text_follow_all_button")));
					
					viewHolder.sectionButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									ValvobexActionUtils.followUsers(ValvobexFacebookAgent
											.instance.getAppUsers());
								}
							});
				}
				else {
					viewHolder.sectionButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_facebook_button"));
					viewHolder.sectionButton
							.setText(activity
									.getString(ValvobexResources
											.getResourceId("string/valvobex_text_connect_button")));
					viewHolder.sectionButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(activity,
											ValvobexProfileBridge.class);
									intent.putExtra("network", "facebook");
									intent.putExtra("action", "login");
									intent.putExtra("replaceDetails", false);
									activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
								}
							});					
				}
			} else {
				viewHolder.sectionImageView
						.setImageResource(ValvobexResources
								.getResourceId("drawable/valvobex_twitter_shade_icon"));
				viewHolder.sectionTextView
						.setText(activity
								.getString(ValvobexResources
										.getResourceId("string/valvobex_text_twitter_friends_title")));
				// Same two cases as the Facebook header, using the Twitter agent's list and a
				// Twitter login request.
				if (ValvobexPreferences.isConnectedToTwitter()) {
					viewHolder.sectionButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_black_button"));
					viewHolder.sectionButton
							.setText(activity
									.getString(ValvobexResources
											.getResourceId("string/valvobex_text_follow_all_button")));
					viewHolder.sectionButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									ValvobexActionUtils
											.followUsers(ValvobexTwitterAgent
													.instance.appUsers);
								}
							});					
				}
				else {
					viewHolder.sectionButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_twitter_button"));
					viewHolder.sectionButton
							.setText(activity
									.getString(ValvobexResources
											.getResourceId("string/valvobex_text_connect_button")));
					viewHolder.sectionButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(activity,
											ValvobexProfileBridge.class);
									intent.putExtra("network", "twitter");
									intent.putExtra("action", "login");
									intent.putExtra("replaceDetails", false);
									activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
								}
							});
				}
			}
			// Padding is cleared after the background change because a background drawable can
			// bring its own padding.
			viewHolder.sectionButton.setPadding(0, 0, 0, 0);
		} else {
			viewHolder.sectionView.setVisibility(View.GONE);
			viewHolder.userView.setVisibility(View.VISIBLE);
			viewHolder.userNameView.setText(ValvobexDisplayUtils
					.getDisplayName(item.user));
			viewHolder.userNameView.setTextColor(ValvobexDisplayUtils
					.getLeadingColor());
			String followersString = ValvobexDisplayUtils.getFollowersString(activity, item.user);
			// A null followers string hides the line, and a later bind with a string shows it
			// again.
			if (followersString == null)
				viewHolder.distanceView.setVisibility(View.GONE);
			else {
				viewHolder.distanceView.setText(followersString);
				viewHolder.distanceView.setVisibility(View.VISIBLE);
			}
			viewHolder.userImage.setVisibility(View.VISIBLE);
			// A new listener is set on each bind and captures the final item, so a recycled view
			// opens the profile of the user it now shows.
			viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity,
							ValvobexProfileActivity.class);
					intent.putExtra("user", new ValvobexUserIdentifier(item.user));
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
			viewHolder.appImage.setVisibility(View.GONE);
			viewHolder.userButton.setVisibility(View.VISIBLE);
			// The follow state comes from isFavorite; the click passes the button itself to
			// onClickFollow.
			viewHolder.userButton.setFollowing(activity, item.user.isFavorite);
			viewHolder.userButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ValvobexFollowButton followButton = (ValvobexFollowButton) view;
					ValvobexActionUtils.onClickFollow(activity, item.user,
							followButton);
				}
			});
			ValvobexDisplayUtils.getUserImage(item.user, viewHolder.userImage,
					updateListListener);
		}
		return convertView;
	}

	/**
	 * Recomputed from the agent lists on every call. Without a search each section counts its
	 * header: 3 Facebook users and 2 Twitter users give sectionSizes {4, 3} and a count of 7. With
	 * a search the filtered list is rebuilt and its size returned.
	 */
	public int getCount() {
		if (!activity.hasSearch) {
			calcSectionSizes();
			return sectionSizes[0] + sectionSizes[1];
		} else {
			createSearchedUsers();
			return searchedUsers.size();
		}
	}

	/**
	 * Rebuilt from scratch by each getCount during a search; getSearchItem reads it by position.
	 */
	private List<ValvobexUser> searchedUsers = new ArrayList<ValvobexUser> ();
	
	@SuppressLint("DefaultLocale")
	private void createSearchedUsers()
	{
		// Facebook matches come first, then Twitter. The else-if adds a user once even when first
		// and last names both match, but a user held in both lists appears twice. Matching is a
		// case-insensitive prefix test using the default locale.
		searchedUsers.clear();
		synchronized(ValvobexFacebookAgent.instance.getAppUsers()) {
			for (ValvobexUser user : ValvobexFacebookAgent.instance.getAppUsers()) {
				String searchStr = activity.searchEdit.getText().toString().toLowerCase();
				if (user.firstName != null && user.firstName.toLowerCase().startsWith(searchStr))
					searchedUsers.add(user);
				else if (user.lastName != null && user.lastName.toLowerCase().startsWith(searchStr))
					searchedUsers.add(user);
			}
		}
		synchronized(ValvobexTwitterAgent.instance.appUsers) {
			for (ValvobexUser user : ValvobexTwitterAgent.instance.appUsers) {
				String searchStr = activity.searchEdit.getText().toString().toLowerCase();
				if (user.firstName != null && user.firstName.toLowerCase().startsWith(searchStr))
					searchedUsers.add(user);
				else if (user.lastName != null && user.lastName.toLowerCase().startsWith(searchStr))
					searchedUsers.add(user);
			}
		}
	}
	
	/**
	 * Index 0 is the Facebook header plus its users, index 1 the Twitter header plus its users;
	 * written by calcSectionSizes, read by calcSection and getRegularItem.
	 */
	private int[] sectionSizes = new int[2];

	private void calcSectionSizes() {
		synchronized (ValvobexFacebookAgent.instance.getAppUsers()) {
			sectionSizes[0] = ValvobexFacebookAgent.instance.getAppUsers()
					.size() + 1;
		}
		synchronized (ValvobexTwitterAgent.instance.appUsers) {
			sectionSizes[1] = ValvobexTwitterAgent.instance.appUsers.size() + 1;
		}
	}

	@Override
	public Object getItem(int position) {
		if (activity.hasSearch)
			return getSearchItem(position);			
		else
			return getRegularItem(position);			
	}

	private FindFriendsItem getSearchItem(int position) {
		FindFriendsItem item = new FindFriendsItem();
		item.type = FindFriendsType.USER;
		item.user = searchedUsers.get(position);
		return item;
	}

	
	/**
	 * With sizes {4, 3}: position 0 is the Facebook header, 1 to 3 map to Facebook indexes 0 to 2,
	 * position 4 (the base) is the Twitter header, and 5 and 6 map to Twitter indexes 0 and 1
	 * through position minus base minus 1.
	 */
	private FindFriendsItem getRegularItem(int position) {
		FindFriendsItem item = new FindFriendsItem();
		int section = calcSection(position);
		if (section == 0) {
			int base = 0;
			if (position == base) {
				item.type = FindFriendsType.FACEBOOK_HEADER;
				return item;
			}
			synchronized (ValvobexFacebookAgent.instance.getAppUsers()) {
				position -= base + 1;
				item.type = FindFriendsType.USER;
				item.user = ValvobexFacebookAgent.instance.getAppUsers()
						.get(position);
				return item;
			}
		} else {
			int base = sectionSizes[0];
			if (position == base) {
				item.type = FindFriendsType.TWITTER_HEADER;
				return item;
			}
			synchronized (ValvobexTwitterAgent.instance.appUsers) {
				position -= base + 1;
				item.type = FindFriendsType.USER;
				item.user = ValvobexTwitterAgent.instance.appUsers
						.get(position);
				return item;
			}
		}
	}

	/**
	 * Positions below the Facebook section size are section 0; every other position is section 1.
	 */
	private int calcSection(int position) {
		if (position < sectionSizes[0])
			return 0;
		else
			return 1;
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

}
