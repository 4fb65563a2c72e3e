/*
 * Renders one inbox row per chat, reading the chat list live from the inbox controller in both
 * getCount and getView instead of keeping a copy. Each row shows the chat partner's image, or an
 * app image for system chats. It then shows a preview of the chat's first message with its time
 * and a badge counting new messages, taken from user preferences. Rows are recycled, with a
 * ViewHolder kept in each view's tag.
 */
package com.valvobex.features.inbox;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.List;

@SuppressWarnings("unchecked")
public class ValvobexInboxAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private ValvobexInboxActivity activity;
	/**
	 * Holds only the holder of the row most recently bound; each row's own holder lives in its
	 * tag.
	 */
	private ViewHolder viewHolder;
	private ValvobexImageRepositoryListener updateListListener;
	
	public ValvobexInboxAdapter(ValvobexInboxActivity context) {
		inflater = LayoutInflater.from(context);
		activity = context;
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(context, this);
	}
	
	/*
	 * A View Holder for the list items
	 */
	private static class ViewHolder {
		public TextView text1;
		public TextView text2;
		public TextView time;
		public TextView badge;
		public ImageView userImage;
		public ValvobexAppImage appImage;
	}
	
	@Override
	public int getCount() {
		// Reads the controller each time so notifyDataSetChanged picks up new chats; a null list
		// counts as 0.
		List<ValvobexChat> chats = ValvobexInboxController.instance.getChats();
		if (chats == null) {
			return 0;
		}
		return chats.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A freshly inflated row looks up its views once and stores them in the tag, and reused
		// rows take them back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_inbox_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.userImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserImage"));
			viewHolder.appImage = (ValvobexAppImage)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexInboxAppImage"));
			viewHolder.text1 = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoText1"));
			viewHolder.text2 = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoText2"));
			viewHolder.time = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexTime"));
			viewHolder.badge = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexBadge"));
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ValvobexChat chat = ValvobexInboxController.instance.getChats().get(position);
		ValvobexUser chatUser = ValvobexUserRepository.instance.getUser(chat.userIdentifier);
		// Short-circuiting means chatUser is dereferenced here only for non-system chats; those
		// need a user in the repository.
		if(!chat.isSystem && !chatUser.isSystem()){
			viewHolder.userImage.setVisibility(View.VISIBLE);
			viewHolder.appImage.setVisibility(View.GONE);
			ValvobexDisplayUtils.getUserImage(chatUser, viewHolder.userImage, updateListListener);
		} else {
			viewHolder.userImage.setVisibility(View.GONE);
			viewHolder.appImage.setVisibility(View.VISIBLE);
			viewHolder.appImage.setImageBackground();
			viewHolder.appImage.setImage(updateListListener);
		}
		
		// A chat without messages gets only its image set, and its texts and badge are cleared,
		// since the reused row may hold another chat's.
		if (chat.messages.size() == 0) {
			viewHolder.text1.setText("");
			viewHolder.text2.setText("");
			viewHolder.time.setText("");
			viewHolder.badge.setVisibility(View.INVISIBLE);
			return convertView;
		}
		// The first message in the chat's list supplies the preview.
		ValvobexMessage message = chat.messages.get(0);
		// A system message with a non-empty messageName uses it as the title; otherwise the chat
		// user's display name is shown.
		if(chat.isSystem && message.messageName!=null && !message.messageName.equals("")){
			viewHolder.text1.setText(message.messageName);
		} else {
			viewHolder.text1.setText(ValvobexDisplayUtils.getDisplayName(chatUser));
		}
		viewHolder.text1.setTextColor(ValvobexDisplayUtils.getLeadingColor());
		// Stickers and images show a fixed label instead of their content, which is a URL or key.
		if (message.contentType != null && message.contentType.equals("sticker")) {
			viewHolder.text2.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sticker")));
		} else if (message.contentType != null && message.contentType.equals("image")) {
			viewHolder.text2.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_image")));
		} else {
			viewHolder.text2.setText(message.message);
		}
		viewHolder.time.setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
		int nNewMessages = ValvobexPreferences.instance.userInfo.getNumberOfNewMessages(chat);
		// INVISIBLE keeps the badge's space so rows stay aligned. Example: 3 new messages show
		// "3".
		if (nNewMessages == 0) {
			viewHolder.badge.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.badge.setVisibility(View.VISIBLE);
			viewHolder.badge.setText("" + nNewMessages);
		}
		
		return convertView;
	}
}
