/*
 * Feeds a list of users to a list view. It serves either the whole list given to setUsers or,
 * while the searchable activity reports a search, a subset that every getCount call rebuilds.
 * getItem reads whichever list is active, so it depends on getCount having run since the search
 * string last changed. getView recycles rows through a ViewHolder kept in each row's tag. It binds
 * the follow button, picture and name, plus the city, followers and distance lines chosen by the
 * three display flags.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.List;

public class ValvobexUserAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ValvobexSearchableUserListActivity searchableActivity;
	private List<ValvobexUser> users;
	/**
	 * Filtered subset of users, cleared and refilled by createSearchedUsers and read only while a
	 * search is running.
	 */
	private List<ValvobexUser> searchedUsers = new ArrayList<ValvobexUser>();
	/**
	 * Holds the row being bound; every getView call reassigns it before use, so nothing carries
	 * over between calls.
	 */
	private ViewHolder viewHolder;
	private Activity activity;
	/**
	 * Passed to each image load so the list can refresh when a picture arrives; it is built once
	 * for this adapter in the constructor.
	 */
	private ValvobexImageRepositoryListener updateListListener;
	private boolean displayFollowers = false;
	private boolean displayDistance = false;
	private boolean displayCity  = false;
	
	public ValvobexUserAdapter(ValvobexSearchableUserListActivity searchableActivity, Activity activity){
		super();
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
		this.searchableActivity = searchableActivity;
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}
	
	public void setDisplayFollowers(boolean displayFollowers) {
		this.displayFollowers = displayFollowers;
	}
	
	public void setDisplayDistance(boolean displayDistance) {
		this.displayDistance = displayDistance;
	}
	
	public void setDisplayCity(boolean displayCity) {
		this.displayCity = displayCity;
	}
		
	private class ViewHolder{
        public ValvobexFollowButton followButton;
		public ImageView userImage;
        public TextView text1;
        public TextView text2;
        public TextView text3;
	}
	
	@Override
	public int getCount() {
		// Without a searchable activity the adapter never filters. users stays null until setUsers
		// is called, and that counts as an empty list.
		if(searchableActivity != null && searchableActivity.isSearching()){
			createSearchedUsers();
			return searchedUsers.size();
		}else if(users == null){
			return 0;
		} else {
			return users.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if(searchableActivity != null && searchableActivity.isSearching()){
			// Positions index the subset built by the latest getCount, not the full list.
			return searchedUsers.get(position);
		} else 
			return users.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	public void setUsers(List<ValvobexUser> users){
		// Keeps the caller's list itself, and nothing here asks the list view to redraw.
		this.users = users;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh row pays for inflation and the five lookups; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			
            convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_item"), null);
            
            viewHolder = new ViewHolder();
            viewHolder.followButton = (ValvobexFollowButton) convertView
                    .findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow"));
            viewHolder.userImage = (ImageView) convertView
    				.findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
            viewHolder.text1 = (TextView) convertView
                    .findViewById(ValvobexResources.getResourceId("id/scringoListItemText1"));                
            viewHolder.text2 = (TextView) convertView
					.findViewById(ValvobexResources.getResourceId("id/scringoListItemText2"));
            viewHolder.text3 = (TextView) convertView
					.findViewById(ValvobexResources.getResourceId("id/scringoListItemText3"));

            
            convertView.setTag(viewHolder);
	            
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}		
		
		final ValvobexUser user = (ValvobexUser) getItem(position);
		final ValvobexFollowButton followButton = viewHolder.followButton;
		
		followButton.setFollowing(activity, user.isFavorite);
		
		if(user.isMe()){
        	followButton.setVisibility(View.GONE);
		} else {
			followButton.setVisibility(View.VISIBLE);
		}
		
		// The listener is set again on every bind so that a recycled row acts for the user it now
		// shows, not the one it was first built for.
		followButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			
				ValvobexActionUtils.onClickFollow(activity, user, followButton);				
			
			}
		});
		
        ValvobexDisplayUtils.getUserImage(user, viewHolder.userImage, updateListListener);

        viewHolder.text1.setText(ValvobexDisplayUtils.getDisplayName(user));
		viewHolder.text1.setTextColor(ValvobexDisplayUtils.getLeadingColor());
		
		// Name and picture share one listener, which opens the profile screen with an identifier
		// made from this row's user.
		View.OnClickListener onUserClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent detailsIntent = new Intent(activity, ValvobexProfileActivity.class);
				detailsIntent.putExtra("user", new ValvobexUserIdentifier(user));
				activity.startActivityForResult(detailsIntent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		};

		viewHolder.text1.setOnClickListener(onUserClickListener);
		viewHolder.userImage.setOnClickListener(onUserClickListener);
		
		// City and followers both write text2, so with both flags on the followers text wins
		// because it is set last.
		if(displayCity) {
			viewHolder.text2.setVisibility(View.VISIBLE);
			viewHolder.text2.setText(user.city);
		}
		
		if(displayFollowers) {
			viewHolder.text2.setVisibility(View.VISIBLE);
			viewHolder.text2.setText(ValvobexDisplayUtils.getFollowersString(activity, user));			
		}

		if(displayDistance) {
			String distanceString = ValvobexDisplayUtils.getDistanceString(user);
			// A null distance hides the third line. When displayDistance is off, this line is not
			// touched at all.
			if(distanceString == null)
				viewHolder.text3.setVisibility(View.GONE);
			else {
				viewHolder.text3.setText(distanceString);
				viewHolder.text3.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}
	
    private void createSearchedUsers() {
		// Cleared first so that repeated getCount calls during one search do not pile up
		// duplicates.
		searchedUsers.clear();
		if(users == null) {
			return;
		}
		for(ValvobexUser user : users) {
			String searchStr = searchableActivity.getSearchString();
			// A user matches when the lower-cased first or last name starts with the search string
			// as returned. The else-if adds a user only once even when both names match; for
			// example, search "jo" and first name "John" give "john", which matches.
			if(user.firstName != null && user.firstName.toLowerCase().startsWith(searchStr)) {
				searchedUsers.add(user);
			}else if(user.lastName != null && user.lastName.toLowerCase().startsWith(searchStr)) {
				searchedUsers.add(user);
			}
		}
		
	}

}
