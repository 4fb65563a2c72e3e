/*
 * Turns the controller's followers, followings and nearby lists into rows for the send-to screen,
 * in one of two modes chosen by the activity's hasSearch flag. In section mode the rows are a
 * talk-to-us row, then a friends section (header, followers, then followings), then a nearby
 * section (header, users). Each section is cut to four users plus a 'more' row until its expand
 * flag is set. In search mode the rows are the users whose first or last name starts with the
 * search text. getCount rebuilds sectionSizes or searchedUsers from the controller on each call,
 * and getItem and getView read what the last getCount built, so they rely on the list calling
 * getCount first.
 */
package com.valvobex.features.inbox;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Search lowercases with toLowerCase() and no Locale, the case this suppression covers.
 */
@SuppressLint("DefaultLocale")
public class ValvobexSendToAdapter extends BaseAdapter {
    
    /**
     * Row kinds; getView picks a layout state from each one and the activity's click handler picks
     * an action.
     */
    enum SendToType {
        TALK_TO_US,
        FRIENDS_HEADER,
        NEARBY_HEADER,
        USER,
        MORE_FRIENDS,
        MORE_NEARBY;
    }
    
    /**
     * A fresh one is built on each getItem call; user is set only for USER rows.
     */
    class SendToItem {
        public SendToType type;
        public ValvobexUser user;
    }


    /**
     * Users shown per section before a 'more' row stands in for the rest; applies to friends and
     * nearby alike.
     */
    private static final int           MAX_FRIENDS = 4;
    
    private ValvobexSendToActivity      activity;
    private LayoutInflater             inflater;

    /**
     * Row counts per section in section mode. [0] is the talk-to-us row and is always 1. [1] is
     * the friends section and [2] the nearby section; each counts its header and any 'more' row,
     * or is 0 when the section has no users.
     */
    private int[]                      sectionSizes;
    /**
     * Set by the activity when a 'more' row is tapped and never cleared here, so a section stays
     * expanded once opened.
     */
    private boolean                    moreFriends = false;
    private boolean                    moreNearby  = false;
    
    /**
     * Filtered users built by getCount in search mode and indexed by getSearchItem.
     */
    private List<ValvobexUser>        searchedUsers;
    /**
     * Holds only the holder of the row currently being bound in getView.
     */
    private ViewHolder                 viewHolder;
    private ValvobexImageRepositoryListener updateListListener;

    public ValvobexSendToAdapter(ValvobexSendToActivity activity) {
        this.searchedUsers = new ArrayList<ValvobexUser>();
        this.sectionSizes = new int[3];
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        // Built from the activity and this adapter and handed to every image load in getView.
        this.updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its holder in the tag; only new rows are inflated and
        // looked up.
        if (convertView == null) {
            convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_section_item"), null);
            viewHolder = new ViewHolder();
            viewHolder.userImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserImage"));
            viewHolder.appImage = (ValvobexAppImage)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemAppImage"));
            viewHolder.textView = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserName"));
            viewHolder.distanceView = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemDistance"));
            viewHolder.sectionView = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionSection"));
            viewHolder.userView = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionUser"));
            viewHolder.sectionTextView = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionSectionText"));
            convertView.setTag(viewHolder);
            
        } else {
            // Get the ViewHolder back to get fast access to the resources.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        SendToItem item = (SendToItem)getItem(position);
        
        // One layout serves every row kind, and a recycled view keeps whatever state its previous
        // row left. That is why each branch sets the visibility of the parts it relies on.
        if (item.type == SendToType.FRIENDS_HEADER || item.type == SendToType.NEARBY_HEADER) {
            viewHolder.sectionView.setVisibility(View.VISIBLE);
            viewHolder.userView.setVisibility(View.GONE);
            
            if (item.type == SendToType.FRIENDS_HEADER) {
                viewHolder.sectionTextView.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_friends_title")));
            } else {
                viewHolder.sectionTextView.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_people_nearby_header")));
            }

        } else if (item.type == SendToType.TALK_TO_US) {
            // The talk-to-us row puts its description in the distance view and shows the app image
            // in place of a user image.
            viewHolder.distanceView.setVisibility(View.VISIBLE);
            viewHolder.sectionView.setVisibility(View.GONE);
            viewHolder.userView.setVisibility(View.VISIBLE);
            viewHolder.textView.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_title")));
            viewHolder.distanceView.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_description")));
            viewHolder.textView.setTextColor(ValvobexDisplayUtils.getLeadingColor());
            viewHolder.userImage.setVisibility(View.GONE);
            viewHolder.appImage.setVisibility(View.VISIBLE);
            viewHolder.appImage.setImageBackground();
            viewHolder.appImage.setImage(updateListListener);

        } else if (item.type == SendToType.MORE_NEARBY || item.type == SendToType.MORE_FRIENDS) {
            viewHolder.distanceView.setVisibility(View.GONE);
            viewHolder.sectionView.setVisibility(View.GONE);
            viewHolder.userView.setVisibility(View.VISIBLE);
            viewHolder.textView.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_more_title")));
            // Grey text and a centered down arrow mark a 'more' row.
            viewHolder.textView.setTextColor(Color.rgb(204, 204, 204));
            viewHolder.userImage.setVisibility(View.VISIBLE);
            viewHolder.userImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_arrow_down"));
            viewHolder.userImage.setScaleType(ImageView.ScaleType.CENTER);
            viewHolder.appImage.setVisibility(View.GONE);

        }else {
            viewHolder.sectionView.setVisibility(View.GONE);
            viewHolder.userView.setVisibility(View.VISIBLE);
            viewHolder.textView.setText(ValvobexDisplayUtils.getDisplayName(item.user));
            viewHolder.textView.setTextColor(ValvobexDisplayUtils.getLeadingColor());
            String dist = ValvobexDisplayUtils.getDistanceString(item.user);
            // A null distance hides the distance line for this user.
            if (dist == null) {
                viewHolder.distanceView.setVisibility(View.GONE);
            } else {
                viewHolder.distanceView.setText(dist);
                viewHolder.distanceView.setVisibility(View.VISIBLE);
            }
            viewHolder.userImage.setVisibility(View.VISIBLE);
            // FIT_XY replaces the CENTER scale that a recycled 'more' row may have left.
            viewHolder.userImage.setScaleType(ImageView.ScaleType.FIT_XY);
            viewHolder.appImage.setVisibility(View.GONE);
            ValvobexDisplayUtils.getUserImage(item.user, viewHolder.userImage, this.updateListListener);
        }
        
        return convertView;
    }
    
    
    private static class ViewHolder {
        public TextView textView;
        public ImageView userImage;
        public ValvobexAppImage appImage;
        public TextView distanceView;
        public View sectionView;
        public View userView;
        public TextView sectionTextView;
    }

    public int getCount() {
        // This is also where section sizes and search results are rebuilt, so both follow the
        // controller's current lists. Example: 6 friends and 2 nearby, nothing expanded, gives 1 +
        // 6 + 3 = 10 rows.
        if (!this.activity.hasSearch) {
            calcSectionSizes();
            return this.sectionSizes[0] + this.sectionSizes[1] + this.sectionSizes[2];
            
        } else {
            createSearchedUsers();
            return this.searchedUsers.size();
        }
    }
    
    private void createSearchedUsers() {
        // Rebuilt from scratch on every getCount. Followers, followings and nearby are scanned in
        // that order, each under a lock on its own list. A user is kept when the lowercased first
        // or last name starts with the lowercased search text. A null name part is skipped, and
        // the else-if adds a user at most once per list.
        this.searchedUsers.clear();
        
        synchronized (ValvobexFriendsController.instance.followers) {
            for (ValvobexUser user: ValvobexFriendsController.instance.followers) {
                String searchStr = this.activity.searchEdit.getText().toString().toLowerCase();
                if (user.firstName != null && user.firstName.toLowerCase().startsWith(searchStr)) {
                    this.searchedUsers.add(user);
                } else if (user.lastName != null && user.lastName.toLowerCase().startsWith(searchStr)) {
                    this.searchedUsers.add(user);
                }
            }
        }
        
        synchronized (ValvobexFriendsController.instance.followings) {
            for (ValvobexUser user: ValvobexFriendsController.instance.followings) {
                String searchStr = this.activity.searchEdit.getText().toString().toLowerCase();
                if (user.firstName != null && user.firstName.toLowerCase().startsWith(searchStr)) {
                    this.searchedUsers.add(user);
                } else if (user.lastName != null && user.lastName.toLowerCase().startsWith(searchStr)) {
                    this.searchedUsers.add(user);
                }
            }
        }
        
        synchronized (ValvobexFriendsController.instance.nearby) {
            for (ValvobexUser user: ValvobexFriendsController.instance.nearby) {
                String searchStr = this.activity.searchEdit.getText().toString().toLowerCase();
                if (user.firstName != null && user.firstName.toLowerCase().startsWith(searchStr)) {
                    this.searchedUsers.add(user);
                } else if (user.lastName != null && user.lastName.toLowerCase().startsWith(searchStr)) {
                    this.searchedUsers.add(user);
                }
            }
        }
    }

    /**
     * Friends are followers plus followings. When they exceed MAX_FRIENDS and are not expanded,
     * the section is a header, four users and a 'more' row, so 6 friends give 4 + 2 = 6. Otherwise
     * it is a header plus every friend, so 3 friends give 4. No friends gives 0, so no header
     * appears. The nearby section follows the same rule.
     */
    private void calcSectionSizes() {
        this.sectionSizes[0] = 1;
        // Locks followers then followings, the same order getRegularItem uses.
        synchronized (ValvobexFriendsController.instance.followers) {
            synchronized (ValvobexFriendsController.instance.followings) {
		        int nFollowers = ValvobexFriendsController.instance.followers.size();
		        int nFollowings = ValvobexFriendsController.instance.followings.size();
		        int nFriends = nFollowers + nFollowings;
		        if (nFriends > 0) {
		        	if ((nFriends > MAX_FRIENDS) && !this.moreFriends) {
		        	    this.sectionSizes[1] = MAX_FRIENDS + 2;
		        	} else {
		        	    this.sectionSizes[1] = nFriends + 1;
		        	}
		        } else {
		            this.sectionSizes[1] = 0;
		        }
            }
        }
        
        synchronized (ValvobexFriendsController.instance.nearby) {
            int nNearby = ValvobexFriendsController.instance.nearby.size();
            if (nNearby > 0) {
                if ((nNearby > MAX_FRIENDS) && !this.moreNearby) {
                    this.sectionSizes[2] = MAX_FRIENDS + 2;
                } else {
                    this.sectionSizes[2] = nNearby + 1;
                }
            } else {
                this.sectionSizes[2] = 0;
            }
	    }
    }

    @Override
    public Object getItem(int position) {
        if (this.activity.hasSearch) {
            return getSearchItem(position);
        } else {
            return getRegularItem(position);
        }
    }
    
    /**
     * Search rows are always users, taken by position from the list the last getCount built.
     */
    private Object getSearchItem(int position) {
        SendToItem retItem = new SendToItem();
        retItem.type = SendToType.USER;
        retItem.user = searchedUsers.get(position);
        return retItem;
    }

    /**
     * Positions run 0 for talk-to-us, then the friends section, then nearby. Example with
     * sectionSizes {1, 6, 6}: 1 is the friends header, 2 to 5 are friends and 6 is 'more'; 7 is
     * the nearby header, 8 to 11 are nearby users and 12 is 'more'.
     */
    private SendToItem getRegularItem(int position) {
        SendToItem retItem = new SendToItem();
        int calcPos = 0;

        if (position == calcPos) {
            retItem.type = SendToType.TALK_TO_US;
            return retItem;
        }
        
        calcPos++;
        // Position 0 has already returned, so this yields 1 or 2 here.
        int section = calcSection(position);
        if (section == 1) {
            if (position == calcPos) {
                retItem.type = SendToType.FRIENDS_HEADER;
                return retItem;
            }
            
            synchronized (ValvobexFriendsController.instance.followers) {
                synchronized (ValvobexFriendsController.instance.followings) {
                    int nFollowers = ValvobexFriendsController.instance.followers.size();
                    int nFollowings = ValvobexFriendsController.instance.followings.size();
                    int nFriends = nFollowers + nFollowings;
                    // calcPos now points at the first friend, so position - calcPos is the index
                    // among friends.
                    calcPos++;
                    
		            // The 'more' row sits at index sectionSizes[1] - 2, just after the fourth
		            // friend: with 6 friends that is index 4, position 6.
		            if (!this.moreFriends && (nFriends > MAX_FRIENDS) && (position - calcPos == this.sectionSizes[1] - 2)) {
		                retItem.type = SendToType.MORE_FRIENDS;
		                return retItem;
		            }
		            
                    retItem.type = SendToType.USER;
                    // Friend indexes below nFollowers come from followers, and the rest continue
                    // into followings. With 2 followers, index 3 is followings[1].
                    if (position - calcPos < nFollowers) {
                    	retItem.user = ValvobexFriendsController.instance.followers.get(position - calcPos);
                    } else {
                        retItem.user = ValvobexFriendsController.instance.followings.get(position - calcPos - nFollowers);
                    }
                    return retItem;
                }
            }
        } else {
            if (this.sectionSizes[2] != 0) {
                // The nearby header follows the talk-to-us row and the whole friends section.
                calcPos = this.sectionSizes[0] + this.sectionSizes[1];
                if (position == calcPos) {
                    retItem.type = SendToType.NEARBY_HEADER;
                    return retItem;
                }
                
                synchronized (ValvobexFriendsController.instance.nearby) {
	                int nNearby = ValvobexFriendsController.instance.nearby.size();
	                calcPos++;
	                
	                // Same rule as for friends: while collapsed, index sectionSizes[2] - 2 is the
	                // 'more' row.
	                if (!this.moreNearby && (nNearby > MAX_FRIENDS) && (position - calcPos == this.sectionSizes[2] - 2)) {
	                    retItem.type = SendToType.MORE_NEARBY;
	                    return retItem;
	                }
	                
	                retItem.type = SendToType.USER;
	                retItem.user = ValvobexFriendsController.instance.nearby.get(position - calcPos);
	                return retItem;
                }
            }
        }
        
        // Reached when the position lies past the friends section and the nearby section is empty.
        return null;
    }
    
    /**
     * Maps a position to its section using the cumulative sizes from the last calcSectionSizes.
     * Below 1 gives 0, below 1 + sectionSizes[1] gives 1, and anything else gives 2.
     */
    private int calcSection(int position) {
        if (position < this.sectionSizes[0]) {
            return 0;
        }
        
        if (position < this.sectionSizes[0] + this.sectionSizes[1]) {
            return 1;
        }
        
        return 2;
    }

    /**
     * Every row has id 0; the activity's click handler goes by position and item type.
     */
    public long getItemId(int position) {
        return 0;
    }

    public void setMoreFriends(boolean value) {
        this.moreFriends = value;
    }

    public void setMoreNearby(boolean value) {
        this.moreNearby = value;
    }
}
