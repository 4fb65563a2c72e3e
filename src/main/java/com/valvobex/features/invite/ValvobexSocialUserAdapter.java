/*
 * Feeds a list of social-network users to the invite screen, showing either every user or only
 * those whose name matches the activity's search text. The activity supplies the list through
 * setUsers. While a search is active, each getCount rebuilds searchedUsers by matching the search
 * text against the start of each first or last name, and getItem then indexes that same list.
 * getView binds a recycled row: the follow button becomes an invite that goes through the
 * network's agent, and the user's image loads through a listener tied to this adapter.
 */
package com.valvobex.features.invite;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.List;

public class ValvobexSocialUserAdapter extends BaseAdapter {
	/**
	 * The same list object is cleared and refilled, so its contents are valid only after the most
	 * recent getCount in search mode.
	 */
	private List<ValvobexSocialNetworkUser> searchedUsers = new ArrayList<ValvobexSocialNetworkUser>();
    /**
     * Null until setUsers is called, and getCount then reports zero rows.
     */
    private List<ValvobexSocialNetworkUser> users;
    private ValvobexInviteActivity activity;
    private LayoutInflater mInflater;
	/**
	 * Obtained once for this activity and adapter, then passed to every user-image load in
	 * getView.
	 */
	private ValvobexImageRepositoryListener updateListListener;
	/**
	 * A field rather than a local, so every getView call overwrites it with the holder of the row
	 * being bound.
	 */
	private ViewHolder viewHolder;
	private String network;
	
    private class ViewHolder {
    	public ValvobexFollowButton followButton;
    	public ImageView userImage;
    	public TextView nameText;
    }
    
    public ValvobexSocialUserAdapter(ValvobexInviteActivity activity, String network) {
        mInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.network = network;
        updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
    }

    @Override
    public int getCount() {
    	if (!activity.hasSearch) {
    		if (users == null) return 0;
        	return users.size();
    	} else {
    		// Filtering happens here, not in the text watcher, so each count recomputes the
    		// matches against the current search text.
    		createSearchedUsers();
    		return searchedUsers.size();
    	}
    }

    @Override
    public Object getItem(int position) {
    	if (activity.hasSearch) {
    		// Relies on getCount having just rebuilt searchedUsers, so that position indexes the
    		// list that count described.
    		return searchedUsers.get(position);
    	}
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setUsers(List<ValvobexSocialNetworkUser> aUsers) {
    	// Stored without copying, and the caller must then notify the adapter, as the activity's
    	// updateList does.
    	users = aUsers;
    }
    
    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls
        // to findViewById() on each row.
        if (convertView == null) {
            // Inflated only when the ListView has no recycled row to reuse.
            convertView = mInflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_item"), null);
            // Creates a ViewHolder and stores references to the children
            // views
            // we want to bind data to.
            viewHolder = new ViewHolder();
            viewHolder.followButton = (ValvobexFollowButton)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow"));
            viewHolder.userImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
            viewHolder.nameText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoListItemText1"));
            convertView.setTag(viewHolder);
        } else {
            // Get the ViewHolder back to get fast access to the views.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ValvobexSocialNetworkUser user = (ValvobexSocialNetworkUser) getItem(position);

        ValvobexFollowButton followButton = viewHolder.followButton;
        followButton.setInvite(activity, network);
		// A new listener replaces the old one on each bind, so a recycled button invites the user
		// its row now shows.
		followButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Facebook invites by userId and Twitter by screenName, and only the Twitter
				// branch logs an "invite-sent" event.
				if (network.equals("facebook")) {
					ValvobexFacebookAgent.instance.invite(activity, user.userId);
				} else if (network.equals("twitter")) {
					ValvobexTwitterAgent.instance.invite(activity, user.screenName);
					ValvobexEventLogger.instance.addEvent("invite-sent", "unknown");
				}
			}
		});
		
        ValvobexDisplayUtils.getSocialNetworkUserImage(user, viewHolder.userImage, updateListListener);
        viewHolder.nameText.setText(ValvobexDisplayUtils.getSocialDisplayName(user));
        viewHolder.nameText.setTextColor(ValvobexDisplayUtils.getLeadingColor());

        return convertView;
    }
    
    private void createSearchedUsers() {
    	searchedUsers.clear();
    	if (users == null) return;
    	for (ValvobexSocialNetworkUser user : users) {
    		// For example, "Jo" becomes "jo" and matches a first name of "John" or a last name of
    		// "Jones".
    		String searchStr = activity.searchEdit.getText().toString().toLowerCase();
    		// Null names never match, and the else-if adds a user whose first and last names both
    		// match only once.
    		if ((user.firstName != null) && user.firstName.toLowerCase().startsWith(searchStr)) {
    			searchedUsers.add(user);
    		} else if ((user.lastName != null) && user.lastName.toLowerCase().startsWith(searchStr)) {
    			searchedUsers.add(user);
    		}
    	}
    }
}
