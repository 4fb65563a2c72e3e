/*
 * Supplies the chatroom list's rows from ValvobexChatroomController's current topic list. It reads
 * that list on every getCount and getView call rather than keeping a copy, so notifyDataSetChanged
 * is enough to show new topics. Each row is inflated once and reused through a ViewHolder stored
 * as the view's tag. A row is then filled with the title or text, an optional photo, the author,
 * the age, a new-comments icon, and the comment and like counts. Photos load through a listener
 * built from the activity and this adapter.
 */
package com.valvobex.features.chatroom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

import java.util.List;

public class ValvobexChatroomAdapter extends BaseAdapter {
	
	/**
	 * Built once in the constructor from the activity and this adapter, and handed to every
	 * getImage call for row photos.
	 */
	private ValvobexImageRepositoryListener updateListListener;

	private static class ViewHolder {
		public TextView text1;
		public TextView text2;
		public TextView time;
		public ImageView photo;
		public ImageView commentsImage;
		public TextView comments;
		public TextView likes;
	}
	
	private LayoutInflater inflater;
	private ViewHolder viewHolder;
	private ValvobexChatroomActivity activity;
		
	public ValvobexChatroomAdapter(ValvobexChatroomActivity activity) {
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A null convertView means there is no row to recycle, so the layout is inflated, its
		// views are looked up once and kept in the tag; a recycled row brings its ViewHolder back
		// through getTag.
		if (convertView == null) {
			convertView = this.inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_topics_item"), null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.text1 = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoText1"));
			viewHolder.text2 = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoText2"));
			viewHolder.time = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexTime"));
			viewHolder.photo = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexImage"));
			viewHolder.commentsImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexCommentsImage"));
			viewHolder.comments = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexCommentsNumber"));
			viewHolder.likes = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"));

			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		List<ValvobexTopic> topics = ValvobexChatroomController.instance.getTopics();
		// With no topic list getCount returns 0, so this case leaves the row unfilled.
		if (topics == null) {
			return convertView;
		}

		// position is the adapter's own index starting at 0; the list view's pull-to-refresh
		// header is not counted here.
		ValvobexTopic topic = topics.get(position);
		
		// Falls back to the body text when the topic has no title.
		if (topic.title == null) {
			viewHolder.text1.setText(topic.text);
		} else {
			viewHolder.text1.setText(topic.title);			
		}
		
		// A recycled row may have shown a photo before, so visibility is set on both branches.
		if (topic.photoUrl == null) {
			viewHolder.photo.setVisibility(View.GONE);
		} else {
			viewHolder.photo.setVisibility(View.VISIBLE);
			ValvobexDisplayUtils.getImage(topic.photoUrl, viewHolder.photo, updateListListener);
		}		
		
		viewHolder.text1.setTextColor(ValvobexDisplayUtils.getLeadingColor());
		
		String timeStr = ValvobexTimeUtils.getServerTimeIntervalString(topic.time);		
		String name = ValvobexDisplayUtils.getFullDisplayName(topic.user);
		// The display name passes through ellipsizeString with a limit of 20 before it is shown.
		name = ValvobexDisplayUtils.ellipsizeString(name, 20);
		viewHolder.text2.setText(name);
		viewHolder.time.setText(timeStr);
		
		// Both icons are set explicitly so that a recycled row does not keep the previous topic's
		// icon.
		if (topic.hasNew) {
			viewHolder.commentsImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_comment_on"));
		} else {
			viewHolder.commentsImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_comment_off"));			
		}

		// Appending "" turns the int counts into strings for setText; passing the int itself would
		// be taken as a resource id.
		viewHolder.comments.setText(topic.nComments+"");
		viewHolder.likes.setText(topic.nLikes+"");
		
		return convertView;

	}

	@Override
	public int getCount() {
		// Reads the controller's list on every call; a null list yields 0 rows, which keeps
		// getView from indexing into a missing list.
		List<ValvobexTopic> topics = ValvobexChatroomController.instance.getTopics();
		if (topics == null) {
			return 0;
		}
		return topics.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
}
