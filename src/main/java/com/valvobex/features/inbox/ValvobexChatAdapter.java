/*
 * Backs a chat conversation list by holding a newest-first list of messages and exposing only the
 * newest pages of it, rendered oldest at the top. getCount caps the visible rows at nPagesShown
 * times maxMessagesPerUpdate, and increasePagesShown raises that cap. The top row can show a "load
 * earlier" control that calls back into the activity. Each row is drawn as an incoming (left) or
 * outgoing (right) bubble, and setMessageContent fills it with text, sticker or image content.
 * Reads of the list are made while holding the list's own lock, and image loads report back
 * through a listener bound to this adapter.
 */
package com.valvobex.features.inbox;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexCachedImageFetcher;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.List;

@SuppressWarnings("unchecked")
public class ValvobexChatAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ValvobexMessage> messages;
	private ValvobexChatActivity activity;
	private ValvobexImageRepositoryListener updateListListener;
	/**
	 * Counts pages of maxMessagesPerUpdate messages that getCount lets through; it starts at 1 and
	 * is only ever increased.
	 */
	private int nPagesShown;

	public ValvobexChatAdapter(ValvobexChatActivity context) {
		this.activity = context;
		nPagesShown = 1;
		inflater = LayoutInflater.from(context);
		// This one listener is handed to every image load in setMessageContent, so finished
		// downloads can refresh this adapter.
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(context, this);
	}

	/**
	 * Stores the reference as given, and getView expects it to be ordered newest first; null makes
	 * getCount return 0.
	 */
	public void setMessages(List<ValvobexMessage> messages) {
		if (messages == null) {
			this.messages = null;
		} else {
			this.messages = messages;
		}
	}

	/**
	 * Each call lets getCount expose one more page of older messages, up to the list's size.
	 */
	public void increasePagesShown() {
		nPagesShown++;
	}

	public int getCount() {
		if (messages == null) {
			return 0;
		}
		// Locks the same list object that getView locks. Example: 45 messages with
		// maxMessagesPerUpdate 20 gives 20 rows on page 1, 40 on page 2 and 45 from page 3 on.
		synchronized (messages) {
			int nMessages = messages.size();
			int maxToShow = nPagesShown * ValvobexPreferences.instance.applicationData.maxMessagesPerUpdate;
			return Math.min(nMessages, maxToShow);
		}
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ValvobexMessage message = null;
		ValvobexMessage prevMessage = null;
		// getView assumes messages is non-null, which holds whenever getCount returned more than
		// 0.
		synchronized (messages) {
			// messages are kept newest first; position 0 shows the oldest message displayed
			int realPosition = getCount() - 1 - position;
			message = messages.get(realPosition);
			// The row above is one index older in the list. Example: with 20 rows, position 0
			// reads index 19 and position 1 reads index 18, with index 19 as prevMessage.
			if (position > 0) {
				prevMessage = messages.get(realPosition + 1);
			}
		}

		// Rows are recycled, so every visibility below is set explicitly in both branches, or a
		// reused row would keep another message's layout.
		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_chat_item"), null);
		}

		// The check uses the full list size rather than the capped count, and only the top row can
		// show the control. Its click asks the activity for earlier messages.
		if (position == 0 && messages.size() >= ValvobexPreferences.instance.applicationData.maxMessagesPerUpdate) {
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier")).setVisibility(View.VISIBLE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier")).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.getEarlierMessages();
				}
			});
		} else {
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier")).setVisibility(View.GONE);
		}

		ValvobexUser sender = ValvobexUserRepository.instance.getUser(message.senderIdentifier);

		// A message counts as outgoing only when it has a sender identifier with a userId and the
		// repository user is the current user; any missing piece makes it incoming.
		boolean isSender = (message.senderIdentifier != null && message.senderIdentifier.userId != null && sender != null && sender.isMe());
		// display the time (not exact) for the first message, and whenever the date changes
		boolean shouldDisplayDate = true;
		if (prevMessage != null) {
			long prevClientTime = ValvobexTimeUtils.getClientTime(prevMessage.time);
			// Rounds each time down to a multiple of 86,400,000 ms, which is one day. Example:
			// 90,000,000 and 100,000,000 both give 86,400,000, so the second row hides its date
			// header.
			long prevClientDate = prevClientTime - (prevClientTime % 86400000L);
			long clientTime = ValvobexTimeUtils.getClientTime(message.time);
			long clientDate = clientTime - (clientTime % 86400000L);
			if (prevClientDate == clientDate) {
				shouldDisplayDate = false;
			}
		}
		View timeView = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemTime"));
		if (shouldDisplayDate) {
			timeView.setVisibility(View.VISIBLE);
			TextView date = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemTimeText"));
			date.setText(ValvobexTimeUtils.getClientDate(message.time));
		} else {
			timeView.setVisibility(View.GONE);
		}

		// The two branches differ only in the "1" or "2" view ids and in which side layout is
		// visible. The other side is hidden because the row may be reused.
		if (!isSender) { // an incoming message
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemLeftLayout")).setVisibility(View.VISIBLE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemRightLayout")).setVisibility(View.GONE);

			TextView messageText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemMessage1"));
			ImageView messageSticker = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemSticker1"));
			ImageView messageImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemImage1"));
			View messageImageLayout = convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemImageLayout1"));
			ProgressBar messageImageProgress = (ProgressBar) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemImageProgress1"));

			setMessageContent(message, messageText, messageSticker, messageImage, messageImageLayout, messageImageProgress);

			TextView timeText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemTime1"));
			timeText.setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));

		} else { // an outgoing message
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemLeftLayout")).setVisibility(View.GONE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemRightLayout")).setVisibility(View.VISIBLE);

			TextView messageText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemMessage2"));
			ImageView messageSticker = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemSticker2"));
			ImageView messageImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemImage2"));
			View messageImageLayout = convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemImageLayout2"));
			ProgressBar messageImageProgress = (ProgressBar) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemImageProgress2"));

			setMessageContent(message, messageText, messageSticker, messageImage, messageImageLayout, messageImageProgress);

			TextView timeText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemTime2"));
			timeText.setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
		}

		return convertView;
	}

	/**
	 * Branches on contentType: "sticker", "image", or anything else, including null, which is
	 * treated as text. Each branch sets the visibility of all three content views.
	 */
	private void setMessageContent(ValvobexMessage message, TextView messageText, ImageView messageSticker, ImageView messageImage, View messageImageLayout, ProgressBar messageImageProgress) {
		if (message.contentType != null && message.contentType.equals("sticker")) {
			messageText.setVisibility(View.GONE);
			messageImageLayout.setVisibility(View.GONE);
			messageSticker.setVisibility(View.VISIBLE);

			// For stickers, message.message is the image key. A cached bitmap is used directly;
			// otherwise getImage loads it, and a false return clears the view so a reused row
			// shows no stale sticker.
			Bitmap fromCache = ValvobexCachedImageFetcher.getFromCache(activity, message.message);
			if (fromCache == null) {
				boolean ret = ValvobexDisplayUtils.getImage(message.message, messageSticker, updateListListener);
				if (!ret) {
					messageSticker.setImageBitmap(null);
				}
			} else {
				messageSticker.setImageBitmap(fromCache);
			}
		} else if (message.contentType != null && message.contentType.equals("image")) {
			messageText.setVisibility(View.GONE);
			messageImageLayout.setVisibility(View.VISIBLE);
			messageSticker.setVisibility(View.GONE);

			// An image with no URL yet shows its local bitmap with the progress bar visible. Once
			// a URL is present, the bar is hidden and the image is fetched.
			if (message.message == null) {
				if (message.bitmap != null) {
					messageImageProgress.setVisibility(View.VISIBLE);
					messageImage.setImageBitmap(message.bitmap);
				}
			} else {
				messageImageProgress.setVisibility(View.GONE);
				if (!message.message.endsWith(".jpg")) {
					// do not support displaying non-jpg images
					return;
				}
				// Strips the four-character ".jpg" and appends "_small.jpg", so "a/b.jpg" becomes
				// "a/b_small.jpg".
				String imageUrl = message.message.substring(0, message.message.length() - 4) + "_small.jpg";
				boolean ret = ValvobexDisplayUtils.getImage(imageUrl, messageImage, updateListListener);
				if (!ret) {
					messageImage.setImageBitmap(null);
				}
			}
		} else {
			messageText.setVisibility(View.VISIBLE);
			messageSticker.setVisibility(View.GONE);
			messageImageLayout.setVisibility(View.GONE);

			messageText.setText(message.message);
		}
	}

	/**
	 * Returns the same list object the adapter reads from.
	 */
	public List<ValvobexMessage> getMessages() {
		return messages;
	}

}
