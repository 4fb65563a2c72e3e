/*
 * Binds feed entries to list rows built from one shared row layout. Two kinds of entry are shown:
 * posted messages (posts plus follow, join and comment events) and liked objects (images, videos,
 * posts, topics and comments). getView inflates or reuses a row, caches its views in a ViewHolder,
 * and shows only the section that fits the entry. Because rows are recycled, it hides every other
 * section and resets any listener it does not set. The like buttons change the entry's local like
 * flag and count, send like or unlike through ValvobexProtocolWrapper, record the choice in the
 * user preferences and call notifyDataSetChanged, which redraws the count. Chatroom data for liked
 * images and videos is requested at most once for each data string and kept in the topics map.
 */
package com.valvobex.features.feed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvobex.ValvobexCommentButton;
import com.valvobex.ValvobexLikeButton;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.chatroom.ValvobexTopicActivity;
import com.valvobex.features.keyboard.ValvobexPhotoActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;
import com.valvobex.utils.ValvobexUserRepository;
import com.valvobex.utils.ValvobexUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValvobexFeedAdapter extends BaseAdapter
{
	/**
	 * Host activity. It is used to read strings, start profile, topic, photo, share and video
	 * screens, show the sign-in dialog and post chatroom results back to the UI thread.
	 */
	private Activity activity;
	/**
	 * Entries being shown. This stays null until setItems is called or the constructor loads the
	 * feed controller's list. The like handlers lock on this list while they change an entry.
	 */
	private List<ValvobexFeedItem> items;
	private LayoutInflater inflater;
	/**
	 * Holder of the row being bound. It is reassigned at the start of every getView call, so
	 * callbacks that run later must copy the view they need into a local variable.
	 */
	private ViewHolder viewHolder;
	/**
	 * Built once from the activity and this adapter, and passed to every image and user-image load
	 * in getView.
	 */
	private ValvobexImageRepositoryListener updateListListener;
	
	// like video/image -> comment map, to minimize number of server requests
	protected class TopicAndComments
	{
		public int topicId;
		public int numComments;
	}
	
	/**
	 * Keyed by the liked object's data string. An entry is added before its request goes out, so
	 * later rebinds of the same object find the entry and do not send a second request.
	 */
	private Map<String, TopicAndComments> topics = new HashMap<String, TopicAndComments>();
	
	/**
	 * Without isUserOwnActivity the adapter starts with no items and getCount returns 0 until
	 * setItems supplies a list.
	 */
	public ValvobexFeedAdapter(Activity activity, boolean isUserOwnActivity)
	{
		this.inflater = LayoutInflater.from(activity);
		// The listener takes this adapter, so images that finish loading can refresh the rows.
		this.updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
		this.activity = activity;
		
		if (isUserOwnActivity)
			setItems(ValvobexFeedController.instance.getItems());
	}
	
	/**
	 * The list is stored by reference, not copied. Callers must call notifyDataSetChanged
	 * themselves, because this method does not.
	 */
	public void setItems(List<ValvobexFeedItem> items)
	{
		this.items = items;
	}
	
	/**
	 * A null list counts as empty, so the ListView asks for no rows before any items are set.
	 */
	public int getCount()
	{
		if (items == null)
			return 0;
		
		return items.size();
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Binds the entry at position. Every branch that hides the row returns early with only the
	 * layout visibility set; every branch that shows it sets VISIBLE again, because a recycled row
	 * may still be hidden from an earlier entry.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated only when there is no view to recycle. Every view is then looked
		// up once by its resource name and kept in a new ViewHolder.
		if (convertView == null)
		{
			// Layout and view ids are resolved by name at run time through ValvobexResources, not
			// through a generated R class.
			int layoutId = ValvobexResources.getResourceId("layout/valvobex_feed_item");
			convertView = inflater.inflate(layoutId, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.userImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemUserImage"));
			
			viewHolder.event = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEvent"));
			viewHolder.eventText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEventText"));
			viewHolder.eventTime = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEventTime"));
			viewHolder.eventFollow = (ValvobexFollowButton)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEventFollow"));
			
			viewHolder.post = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPost"));
			viewHolder.postText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostText"));
			viewHolder.postTime = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostTime"));
			viewHolder.postItem = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItem"));
			viewHolder.postItemImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemImage"));
			viewHolder.postItemText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemText"));
			viewHolder.postItemSubText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemSubText"));
			viewHolder.postItemImageLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemImageLayout"));
			viewHolder.postItemImageImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemImageImage"));
			viewHolder.postItemImageProgress = (ProgressBar)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemImageProgress"));
			viewHolder.postLikeLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeLayout"));
			viewHolder.postLike = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLike"));
			viewHolder.postLikeImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeImage"));
			viewHolder.postLikeNumber = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeNumber"));
			viewHolder.postAction = (Button)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostAction"));

			viewHolder.like = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLike"));
			viewHolder.likeText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeText"));
			viewHolder.likeTime = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeTime"));
			viewHolder.likeItemLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemLayout"));
			viewHolder.likeItem = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItem"));
			viewHolder.likeItemImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemImage"));
			viewHolder.likeItemPlay = (ImageButton)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemPlay"));
			viewHolder.likeLikeLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLikeLayout"));			
			viewHolder.likeLike = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLike"));
			viewHolder.likeLikeImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLikeImage"));
			viewHolder.likeLikeNumber = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLikeNumber"));
			viewHolder.likeComment = (ValvobexCommentButton)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeComment"));
			viewHolder.likeShare = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeShare"));

            viewHolder.likePostOuterLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostOuterLayout"));
            viewHolder.likePostLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostLayout"));
            viewHolder.likePostUserImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostUserImage"));
            viewHolder.likePostPost = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPost"));
            viewHolder.likePostPostText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostText"));
            viewHolder.likePostPostTime = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostTime"));
            viewHolder.likePostPostItem = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostItem"));
            viewHolder.likePostPostItemImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostItemImage"));
            viewHolder.likePostPostItemText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostItemText"));
            viewHolder.likePostPostItemSubText = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostItemSubText"));
            viewHolder.likePostPostLikeLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostLikeLayout"));
            viewHolder.likePostPostLike = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostLike"));
            viewHolder.likePostPostLikeImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostLikeImage"));
            viewHolder.likePostPostLikeNumber = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostLikeNumber"));
            viewHolder.likePostPostAction = (Button)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostAction"));

            viewHolder.layout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLayout"));

			// The holder goes in the view's tag, so the else branch can get it back when the row
			// is reused.
			convertView.setTag(viewHolder);
		}
		else 
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// items is non-null here, because getCount returns 0 for a null list and the ListView then
		// asks for no rows.
		final ValvobexFeedItem item = items.get(position);

		if (item instanceof ValvobexFeedMessageItem)
		{
			final ValvobexFeedMessage message = ((ValvobexFeedMessageItem)item).message;
			// sender is dereferenced without a null check below, so it must resolve. otherUser may
			// be null for messages that have no second user.
			final ValvobexUser sender = ValvobexUserRepository.instance.getUser(message.senderIdentifier);
			final ValvobexUser otherUser = ValvobexUserRepository.instance.getUser(message.otherUserIdentifier);			

			// && binds tighter than ||. The row hides when the sender is anonymous, or when there
			// is another user and that user is anonymous.
			if (sender.isAnonymous() || otherUser != null && otherUser.isAnonymous())
			{
				viewHolder.layout.setVisibility(View.GONE);
				return convertView;
			}
			else 
			{
				viewHolder.layout.setVisibility(View.VISIBLE);
			}
			
			// Message entries use only the event and post sections, so the like section left by a
			// recycled like-object row is hidden.
			viewHolder.like.setVisibility(View.GONE);
			 
			viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					openUserProfile(sender);
				}
			});			
			// The user image click was already rebound above to this entry's sender, so a recycled
			// row never opens the profile of an earlier user.
			ValvobexDisplayUtils.getUserImage(sender, viewHolder.userImage, updateListListener);

			final String senderDisplayName = ValvobexDisplayUtils.getDisplayName(sender);				
						
			// Type NONE is a plain post. FOLLOWING, JOINED and COMMENTED become one-line events.
			// Any other type hides the row in the final else branch.
			if (message.messageType == ValvobexFeedMessage.MessageType.NONE.ordinal())
			{
				// set up post
				viewHolder.event.setVisibility(View.GONE);
				// The sender name is placed first so it covers the range 0 to its length. For the
				// name "Ann" and the message "hello", the text is "Ann hello" and the clickable
				// span covers 0 to 3.
				viewHolder.postText.setText(senderDisplayName + " " + message.message);
				int color = ValvobexDisplayUtils.getLeadingColor();
				ValvobexDisplayUtils.clickify(viewHolder.postText, color, 0, senderDisplayName.length(), sender, activity);
				viewHolder.postTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));
				viewHolder.post.setVisibility(View.VISIBLE);
				
				// The attachment box appears when at least one of image URL, text or subtext is
				// non-empty. Each of the three parts is then shown or hidden on its own.
				if ((message.descImageUrl != null && !message.descImageUrl.equals("")) ||
						(message.descText != null && !message.descText.equals("")) ||
						(message.descSubText != null && !message.descSubText.equals("")))
				{
					viewHolder.postItem.setVisibility(View.VISIBLE);
					
					if (message.descImageUrl != null && !message.descImageUrl.equals(""))
					{
						viewHolder.postItemImage.setVisibility(View.VISIBLE);
						// Clears any listener a recycled topic row left here; the topic branch
						// sets one that opens a topic.
						viewHolder.postItemImage.setOnClickListener(null);
						ValvobexDisplayUtils.getImage(message.descImageUrl, viewHolder.postItemImage, updateListListener);
					}
					else 
					{
						viewHolder.postItemImage.setVisibility(View.GONE);
					}
					
					if (message.descText != null && !message.descText.equals(""))
					{
						viewHolder.postItemText.setVisibility(View.VISIBLE);
						viewHolder.postItemText.setText(message.descText);
					}
					else 
					{
						viewHolder.postItemText.setVisibility(View.GONE);
					}
				
					if (message.descSubText != null && !message.descSubText.equals(""))
					{
						viewHolder.postItemSubText.setVisibility(View.VISIBLE);
						viewHolder.postItemSubText.setText(message.descSubText);
					}
					else 
					{
						viewHolder.postItemSubText.setVisibility(View.GONE);
					}
					
					// Hides the comment-image area that the COMMENT branch may have shown on this
					// recycled row.
					viewHolder.postItemImageLayout.setVisibility(View.GONE);
				}
				else 
				{
					viewHolder.postItem.setVisibility(View.GONE);
				}
				
				// An action button appears only when actionVerb is non-empty. Its click fires the
				// post event for actionId and then closes the panel through ValvobexController.
				if (message.actionVerb != null && !message.actionVerb.equals(""))
				{
					viewHolder.postAction.setVisibility(View.VISIBLE);
					viewHolder.postAction.setText(message.actionVerb);
					viewHolder.postAction.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v)
						{
							ValvobexController.instance.firePostEvent(message.actionId);
							ValvobexController.closePanel(activity);
						}
					});
				}
				else 
				{
					viewHolder.postAction.setVisibility(View.GONE);
				}
				
				// Draws the count and the on/off icon from the entry's current numLikes and
				// localIsLike.
				updateLikeButton(item, viewHolder.postLikeNumber, viewHolder.postLikeImage);
				
				viewHolder.postLike.setVisibility(View.VISIBLE);
				viewHolder.postLike.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						// Only a signed-in, non-anonymous user may like. Anyone else gets the
						// sign-in dialog instead.
						if (ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous())
						{
							synchronized (items)
							{
								ValvobexProtocolWrapper valvobexProtocolWrapper = new ValvobexProtocolWrapper(null);
								// The server call is chosen from the state before the flip: liked
								// means unlike is sent, otherwise like. The count moves by one in
								// the same direction and never drops below 0.
								if (item.localIsLike)
									valvobexProtocolWrapper.unlike(message.originalId);
								else
									valvobexProtocolWrapper.like(message.originalId);
								item.localIsLike = !item.localIsLike;
								// Records the new state in the stored user info so it is kept
								// outside this adapter.
								ValvobexPreferences.instance.userInfo.setFeedLiked(message, item.localIsLike);

								if (item.localIsLike)
									item.numLikes += 1;
								else
								{
									item.numLikes -= 1;
									if (item.numLikes < 0)
										item.numLikes = 0;
								}

								// Rebinding redraws the like button through updateLikeButton with
								// the changed flag and count.
								notifyDataSetChanged();
							}
						}
						else {
							ValvobexDisplayUtils.displaySignInDialog(activity, activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_like")));
						}
					}
				});
			}
			else if (message.messageType == ValvobexFeedMessage.MessageType.FOLLOWING.ordinal() ||
					message.messageType == ValvobexFeedMessage.MessageType.JOINED.ordinal() ||
					message.messageType == ValvobexFeedMessage.MessageType.COMMENTED.ordinal())
			{
				viewHolder.event.setVisibility(View.VISIBLE);
				
				ValvobexUser theUser = null;

				// Both the sender and the other user get clickable spans, so the offsets must
				// match the exact order in which the text is joined.
				int senderEnd = senderDisplayName.length();
				if (message.messageType == ValvobexFeedMessage.MessageType.FOLLOWING.ordinal())
				{
					theUser = otherUser;
					String otherUserDisplayName = ValvobexDisplayUtils.getDisplayName(otherUser);
					String starterString = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_started_following"));
					viewHolder.eventText.setText(senderDisplayName + " " + starterString + " " + otherUserDisplayName);
					
					int color = ValvobexDisplayUtils.getLeadingColor();
					ValvobexDisplayUtils.clickify(viewHolder.eventText, color, 0, senderEnd, sender, activity);
					
					// Skips the sender name, the starter string and the two single spaces. For
					// "Ann" (3) and a starter of 18 characters, the text "Ann started following
					// Bob" puts Bob at 3 + 18 + 2 = 23, ending at 26.
					int otherUserStart = senderEnd + starterString.length() + 2;
					int otherUserEnd = otherUserStart + otherUserDisplayName.length();
					ValvobexDisplayUtils.clickify(viewHolder.eventText, color, otherUserStart, otherUserEnd, otherUser, activity);
				}
				else if (message.messageType == ValvobexFeedMessage.MessageType.JOINED.ordinal())
				{
					theUser = sender;
					String starterString = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_joined"));
					// The join event names the application from applicationData. Only the sender's
					// name is clickable here.
					viewHolder.eventText.setText(senderDisplayName + " " + starterString + " " + ValvobexPreferences.instance.applicationData.appName);
					int color = ValvobexDisplayUtils.getLeadingColor();
					ValvobexDisplayUtils.clickify(viewHolder.eventText, color, 0, senderEnd, sender, activity);
				}
				else 
				{
					theUser = sender;
					String starterString = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_commented_on"));
					// postString keeps its trailing space, so its length is where the topic title
					// starts. For "Ann" and the starter "commented on", the title starts at 17.
					String postString = senderDisplayName + " " + starterString + " ";
					viewHolder.eventText.setText(postString + message.topicTitle);
					int color = ValvobexDisplayUtils.getLeadingColor();
					ValvobexDisplayUtils.clickify(viewHolder.eventText, color, 0, senderEnd, sender, activity);
					// The title span has no user and opens the topic itself, with isClean false.
					ValvobexDisplayUtils.clickify(viewHolder.eventText, color, postString.length(), postString.length() + message.topicTitle.length(), null, activity, new ValvobexDisplayUtils.ClickSpan.OnClickListener() {
						public void onClick()
						{
							openTopic(message.topicId, false);
						}
					});
				}

				// A final copy is needed for the follow listener below, because theUser is
				// assigned inside the branches.
				final ValvobexUser theUserFinal = theUser;
				
				viewHolder.eventFollow.setUserName(ValvobexDisplayUtils.getFirstName(theUser));
				viewHolder.eventTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));
				// theUser must be non-null here, because isFavorite and isMe are read from it
				// directly. For FOLLOWING it is the resolved other user.
				viewHolder.eventFollow.setFollowing(activity, theUser.isFavorite);
				
				// The follow button is hidden when the event is about the current user, so users
				// cannot follow themselves.
				if (theUser.isMe())
					viewHolder.eventFollow.setVisibility(View.GONE);
				else 
					viewHolder.eventFollow.setVisibility(View.VISIBLE);
				
				viewHolder.eventFollow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view)
					{
						ValvobexFollowButton button = (ValvobexFollowButton)view;
						ValvobexActionUtils.onClickFollow(activity, theUserFinal, button);
					}
				});
				
				// Event rows hide the post section, which a recycled post row may have left
				// visible.
				viewHolder.post.setVisibility(View.GONE);
			}
			else if (message.messageType == ValvobexFeedMessage.MessageType.COMMENTED.ordinal())
			{
				viewHolder.layout.setVisibility(View.VISIBLE);
			}
			else 
			{
				// Types with no layout here hide the whole row.
				viewHolder.layout.setVisibility(View.GONE);
				return convertView;
			}
		}
		else if (item instanceof ValvobexLikeObjectItem)
		{
			final ValvobexLikeObject likeObject = ((ValvobexLikeObjectItem)item).object;
			// The first user in the list decides visibility and is the user shown in the avatar
			// and profile link, so the users list must not be empty.
			if (likeObject.users.get(0).isAnonymous())
			{
				viewHolder.layout.setVisibility(View.GONE);
				return convertView;
			}
			else 
			{
				viewHolder.layout.setVisibility(View.VISIBLE);
			}

			// Like-object entries start from the like section. The TOPIC and COMMENT branch hides
			// it again and uses the post section instead.
			viewHolder.like.setVisibility(View.VISIBLE);
			
			viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					openUserProfile(likeObject.users.get(0));
				}
			});
			
			ValvobexDisplayUtils.getUserImage(likeObject.users.get(0), viewHolder.userImage, updateListListener);
			
			viewHolder.event.setVisibility(View.GONE);
			viewHolder.post.setVisibility(View.GONE);
			
			String description = likeObject.description;
			// Picks the text after the users' names. POST uses a fixed "liked an activity" string,
			// an empty description uses "liked this", and both skip the "liked" prefix. Otherwise
			// the text is users + " " + liked + " " + description.
			boolean usePrefix = true;
			
			if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.POST)
			{
				usePrefix = false;
				description = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_liked_an_activity"));
			}
			if (description == null || description.equals(""))
			{
				usePrefix = false;
				description = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_liked_this"));
			}
			
			// usersString is built from the whole user list. Its length sets the clickable span,
			// which links to the first user only.
			String usersString = ValvobexDisplayUtils.getUsersString(activity, likeObject.users);
			String postString = usersString + " " + activity.getString(ValvobexResources.getResourceId("string/valvobex_text_liked")) + " "; 
			if (usePrefix)
				viewHolder.likeText.setText(postString + description);
			else
				viewHolder.likeText.setText(usersString + " " + description);
			// color is reused by the POST and TOPIC/COMMENT branches below for their spans.
			int color = ValvobexDisplayUtils.getLeadingColor();
			
			ValvobexDisplayUtils.clickify(viewHolder.likeText, color, 0, usersString.length(), likeObject.users.get(0), activity);
			
			viewHolder.likeTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));

			if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.IMAGE || likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.VIDEO)
			{
                // Image and video entries use the like-item area, so the embedded post block is
                // hidden.
                viewHolder.likePostOuterLayout.setVisibility(View.GONE);
				String imageUrl = null;
				if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.IMAGE)
				{
					imageUrl = likeObject.data;
					viewHolder.likeItemPlay.setVisibility(View.GONE);
				}
				else 
				{
					// The thumbnail URL for a video is worked out from data once and stored on the
					// like object, so later rebinds reuse it.
					if (likeObject.calculatedImageUrl == null) {
						likeObject.calculatedImageUrl = ValvobexUtils.getYoutubeImage(likeObject.data);
					}
					viewHolder.likeItemPlay.setVisibility(View.VISIBLE);
					viewHolder.likeItemPlay.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v)
						{
							// The play button opens the video's data string as a URI in whatever
							// app handles ACTION_VIEW.
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(likeObject.data)));
						}
					});
					imageUrl = likeObject.calculatedImageUrl;
				}
				
				// When no picture URL can be found, the image area is hidden and not left with a
				// recycled picture.
				if (imageUrl == null)
				{
					viewHolder.likeItemLayout.setVisibility(View.GONE);
				}
				else 
				{
					viewHolder.likeItemLayout.setVisibility(View.VISIBLE);
					ValvobexDisplayUtils.getImage(imageUrl, viewHolder.likeItemImage, updateListListener);
				}
				updateLikeButton(item, viewHolder.likeLikeNumber, viewHolder.likeLikeImage);
				
				// A cached entry with topicId -1 means the request is still pending or no chatroom
				// was returned, so the comment button stays disabled.
				final TopicAndComments cache = topics.get(likeObject.data);
				if (cache != null)
				{
					if (cache.topicId != -1)
					{
						viewHolder.likeComment.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								openTopic(cache.topicId, true);
							}
						});
						// The count and click target come from the cache, so the comment button is
						// redrawn without a server call.
						viewHolder.likeComment.setData(cache.topicId, cache.numComments);
						viewHolder.likeComment.displayComments();
					}
					else 
					{
						viewHolder.likeComment.disable();
					}
				}
				else 
				{
					// The placeholder goes in before the request is sent, so later getView calls
					// for the same data take the cached path and do not send a duplicate request.
					TopicAndComments placeholder = new TopicAndComments();
					placeholder.topicId = -1;
					placeholder.numComments = 0;
					topics.put(likeObject.data, placeholder);
					
					// The comment object type follows the like type: IMAGE maps to IMAGE, and
					// everything else reaching here (VIDEO) maps to VIDEO.
					ValvobexCommentButton.ValvobexCommentObjectType commentType = ValvobexCommentButton.ValvobexCommentObjectType.VIDEO;
					if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.IMAGE)
						commentType = ValvobexCommentButton.ValvobexCommentObjectType.IMAGE;
					
					viewHolder.likeComment.disable();
					// Copies the button out of the shared viewHolder field. By the time chatroom
					// data arrives, that field may point at another row's holder.
					final ValvobexCommentButton likeComment = viewHolder.likeComment;
					ValvobexEventListener eventListener = new ValvobexEventListener() {		
						// Fills the cache entry for this data string, then rebinds. The next
						// getView finds topicId set and turns the comment button on with the
						// comment count.
						public void gotChatroomData(final int chatroomId, final int commentCount) {
							if (likeObject != null && topics != null)
							{
								TopicAndComments topicAndComments = topics.get(likeObject.data);
								// An entry that has been removed from the map is ignored, so no
								// result is written for it.
								if (topicAndComments == null)
									return;
								
								topicAndComments.topicId = chatroomId;
								topicAndComments.numComments = commentCount;
								// The listener posts the requesting row's button update and
								// notifyDataSetChanged to the UI thread, so rebinding happens
								// there whichever thread delivers the chatroom data.
								activity.runOnUiThread(new Runnable() {	
									public void run() {
										likeComment.setData(chatroomId, commentCount);
										notifyDataSetChanged();
									}
								});
							}
						}				
					};
					ValvobexProtocolWrapper valvobexProtocolWrapper = new ValvobexProtocolWrapper(eventListener);
					// Sends the data string as both the lookup key and the URL, along with the
					// comment type and the description.
					valvobexProtocolWrapper.getChatroomData(likeObject.data, commentType, likeObject.description, likeObject.data);
				}
				
				// This has the same toggle rules as the post like above. Here the like call also
				// sends the object type and description, and the state is stored with
				// setItemLiked.
				viewHolder.likeLike.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						if (ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous())
						{
							synchronized (items)
							{
								ValvobexProtocolWrapper valvobexProtocolWrapper = new ValvobexProtocolWrapper(null);
								if (item.localIsLike)
									valvobexProtocolWrapper.unlike(likeObject.data);
								else
									valvobexProtocolWrapper.like(likeObject.data, likeObject.type, likeObject.description);
								item.localIsLike = !item.localIsLike;
								ValvobexPreferences.instance.userInfo.setItemLiked(likeObject, item.localIsLike);

								if (item.localIsLike)
									item.numLikes += 1;
								else
								{
									item.numLikes -= 1;
									if (item.numLikes < 0)
										item.numLikes = 0;
								}

								notifyDataSetChanged();
							}
						}
						else {
							ValvobexDisplayUtils.displaySignInDialog(activity, activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_like")));
						}
					}
				});
				
				viewHolder.likeShare.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						// Shares the liked object's data string as plain text through the system
						// chooser, then logs a "feed-shared" event.
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, likeObject.data);
						activity.startActivity(Intent.createChooser(sendIntent,"Share"));
						ValvobexEventLogger.instance.addEvent("feed-shared", "unknown");
					}
				});
			}
			else if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.POST) {
                // A liked post shows the original post inside the like row, so the image area is
                // hidden.
                viewHolder.likeItemLayout.setVisibility(View.GONE);
                viewHolder.likePostOuterLayout.setVisibility(View.VISIBLE);

                final ValvobexFeedMessage feedMessage = likeObject.feedMessage;
                // The embedded post's own sender is resolved from feedMessage, separately from the
                // users who liked it. It is used for the avatar, profile link and name span.
                final ValvobexUser sender = ValvobexUserRepository.instance.getUser(feedMessage.senderIdentifier);

                viewHolder.likePostUserImage.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        openUserProfile(sender);
                    }
                });
                ValvobexDisplayUtils.getUserImage(sender, viewHolder.likePostUserImage, updateListListener);

                final String senderDisplayName = ValvobexDisplayUtils.getDisplayName(sender);
                viewHolder.likePostPostText.setText(senderDisplayName + " " + feedMessage.message);
                // Reuses color from the shared like-object setup. The span covers only the sender
                // name at the start, as with ordinary posts.
                ValvobexDisplayUtils.clickify(viewHolder.likePostPostText, color, 0, senderDisplayName.length(), sender, activity);
                // The time shown is the original post's time, not the time of the like entry.
                viewHolder.likePostPostTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(feedMessage.time));

                // Applies the same three-part attachment rule as ordinary posts to the embedded
                // message.
                if ((feedMessage.descImageUrl != null && !feedMessage.descImageUrl.equals("")) ||
                        (feedMessage.descText != null && !feedMessage.descText.equals("")) ||
                        (feedMessage.descSubText != null && !feedMessage.descSubText.equals("")))
                {
                    viewHolder.likePostPostItem.setVisibility(View.VISIBLE);

                    if (feedMessage.descImageUrl != null && !feedMessage.descImageUrl.equals(""))
                    {
                        viewHolder.likePostPostItemImage.setVisibility(View.VISIBLE);
                        ValvobexDisplayUtils.getImage(feedMessage.descImageUrl, viewHolder.likePostPostItemImage, updateListListener);
                    }
                    else
                    {
                        viewHolder.likePostPostItemImage.setVisibility(View.GONE);
                    }

                    if (feedMessage.descText != null && !feedMessage.descText.equals(""))
                    {
                        viewHolder.likePostPostItemText.setVisibility(View.VISIBLE);
                        viewHolder.likePostPostItemText.setText(feedMessage.descText);
                    }
                    else
                    {
                        viewHolder.likePostPostItemText.setVisibility(View.GONE);
                    }

                    if (feedMessage.descSubText != null && !feedMessage.descSubText.equals(""))
                    {
                        viewHolder.likePostPostItemSubText.setVisibility(View.VISIBLE);
                        viewHolder.likePostPostItemSubText.setText(feedMessage.descSubText);
                    }
                    else
                    {
                        viewHolder.likePostPostItemSubText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    viewHolder.likePostPostItem.setVisibility(View.GONE);
                }

                if (feedMessage.actionVerb != null && !feedMessage.actionVerb.equals(""))
                {
                    viewHolder.likePostPostAction.setVisibility(View.VISIBLE);
                    viewHolder.likePostPostAction.setText(feedMessage.actionVerb);
                    viewHolder.likePostPostAction.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            ValvobexController.instance.firePostEvent(feedMessage.actionId);
                            ValvobexController.closePanel(activity);
                        }
                    });
                }
                else
                {
                    viewHolder.likePostPostAction.setVisibility(View.GONE);
                }

                updateLikeButton(item, viewHolder.likePostPostLikeNumber, viewHolder.likePostPostLikeImage);

                // The toggle targets the embedded message's originalId. This is the same id a
                // direct like on that post would use, and the state is stored with setFeedLiked.
                viewHolder.likePostPostLike.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        if (ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous())
                        {
                            synchronized (items)
                            {
                                ValvobexProtocolWrapper valvobexProtocolWrapper = new ValvobexProtocolWrapper(null);
                                if (item.localIsLike)
                                    valvobexProtocolWrapper.unlike(feedMessage.originalId);
                                else
                                    valvobexProtocolWrapper.like(feedMessage.originalId);
                                item.localIsLike = !item.localIsLike;
                                ValvobexPreferences.instance.userInfo.setFeedLiked(feedMessage, item.localIsLike);

                                if (item.localIsLike)
                                    item.numLikes += 1;
                                else
                                {
                                    item.numLikes -= 1;
                                    if (item.numLikes < 0)
                                        item.numLikes = 0;
                                }

                                notifyDataSetChanged();
                            }
                        }
                        else {
                            ValvobexDisplayUtils.displaySignInDialog(activity, activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_like")));
                        }
                    }
                });



            }
            else if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC || likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.COMMENT)
			{
                // latestComment is set only for COMMENT. The TOPIC case is tested first further
                // down, so latestComment is never read while null.
                ValvobexTopic.Comment latestComment = null;
				final ValvobexTopic topic = likeObject.topic;
				if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.COMMENT)
				{
                    // The first comment counts as the latest one. A topic with no comments, or
                    // whose first comment has no user or an anonymous user, hides the item areas
                    // and returns early.
                    if (topic.comments.size() == 0 || topic.comments.get(0).user == null || topic.comments.get(0).user.isAnonymous())
                    {
                        // hide, topic comment by empty/anonymous user
                        viewHolder.likeItemLayout.setVisibility(View.GONE);
                        viewHolder.likePostOuterLayout.setVisibility(View.GONE);
                        return convertView;
                    }
					viewHolder.event.setVisibility(View.GONE);
                    latestComment = topic.comments.get(0);
					final ValvobexUser commenter = latestComment.user;
                    String commenterDisplayNameFormat = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_feed_comment_format"));
					String commenterDisplayName = ValvobexDisplayUtils.getFirstName(commenter);
                    // The commenter's first name fills the format string from resources. The
                    // result follows postString, which was built at the top of the like-object
                    // branch.
                    String displayString = String.format(commenterDisplayNameFormat, commenterDisplayName);

					viewHolder.postText.setText(postString + displayString);

                    // The name's offset is taken from the first '%' in the format. For a format
                    // starting with "%s", nameStart is 0 and the span starts right after
                    // postString. No '%' means no name span.
                    int nameStart = commenterDisplayNameFormat.indexOf('%');
                    if (nameStart != -1)
                    {
                        // The span length uses the name's length, not the length of the format
                        // specifier it replaced.
                        ValvobexDisplayUtils.clickify(viewHolder.postText, color, postString.length() + nameStart, postString.length() + nameStart + commenterDisplayName.length() , commenter, activity);
                    }
				}
				else 
				{
					viewHolder.postText.setText(postString + activity.getString(ValvobexResources.getResourceId("string/valvobex_text_a_post")));
				}
				// Makes the names of the users who liked clickable, linking to the first user,
				// just as in the like section.
				ValvobexDisplayUtils.clickify(viewHolder.postText, color, 0, usersString.length(), likeObject.users.get(0), activity);
				viewHolder.postTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));
				
				// This branch uses the post section, so the like section set visible above is
				// hidden again.
				viewHolder.like.setVisibility(View.GONE);
				
				viewHolder.post.setVisibility(View.VISIBLE);
				viewHolder.postItem.setVisibility(View.VISIBLE);
				
				// The topic photo and title both open the topic with isClean false.
				if (topic.photoUrl != null && !topic.photoUrl.equals(""))
				{
					viewHolder.postItemImage.setVisibility(View.VISIBLE);
					ValvobexDisplayUtils.getImage(topic.photoUrl, viewHolder.postItemImage, updateListListener);

					viewHolder.postItemImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openTopic(topic.id, false);
						}
					});
				}
				else 
				{
					viewHolder.postItemImage.setVisibility(View.GONE);
				}
				
				if (topic.title != null && !topic.title.equals(""))
				{
					viewHolder.postItemText.setVisibility(View.VISIBLE);
					viewHolder.postItemText.setText(topic.title);
					
					ValvobexDisplayUtils.clickify(viewHolder.postItemText, ValvobexDisplayUtils.getLeadingColor(), 0, topic.title.length(), null, activity, new ValvobexDisplayUtils.ClickSpan.OnClickListener() {
						public void onClick()
						{
							openTopic(topic.id, false);
						}
					});
				}
				else 
				{
					viewHolder.postItemText.setVisibility(View.GONE);
				}
				
				// TOPIC shows neither subtext nor a comment image. COMMENT shows an image when
				// contentType is "image", and otherwise shows the comment text as subtext.
				if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC)
				{
					viewHolder.postItemSubText.setVisibility(View.GONE);
					viewHolder.postItemImageLayout.setVisibility(View.GONE);
				}
                else if (latestComment.contentType != null && latestComment.contentType.equals("image"))
                {
                    viewHolder.postItemImageLayout.setVisibility(View.VISIBLE);
                    viewHolder.postItemSubText.setVisibility(View.GONE);
                    // The spinner starts hidden and is shown only when the thumbnail is not
                    // available straight away.
                    viewHolder.postItemImageProgress.setVisibility(View.GONE);

                    // Only text ending in ".jpg" gets a thumbnail. Any other image comment clears
                    // the bitmap so a recycled picture is not shown.
                    if (!latestComment.text.endsWith(".jpg"))
                    {
                        viewHolder.postItemImageImage.setImageBitmap(null);
                    }
                    else
                    {
                        // Replaces the last four characters (".jpg") with "_small.jpg". For
                        // example, "p/abc.jpg" becomes "p/abc_small.jpg".
                        String smallImage = latestComment.text.substring(0, latestComment.text.length() - 4) + "_small.jpg";
                        boolean ret = ValvobexDisplayUtils.getImage(smallImage, viewHolder.postItemImageImage, updateListListener);
                        // A false result from getImage means no picture was set now. The spinner
                        // is shown and any old bitmap is cleared.
                        if (!ret)
                        {
                            viewHolder.postItemImageProgress.setVisibility(View.VISIBLE);
                            viewHolder.postItemImageImage.setImageBitmap(null);
                        }
                    }

                    // The full-size URL, not the thumbnail, goes to the photo screen as the "url"
                    // extra.
                    final String url = latestComment.text;
                    viewHolder.postItemImageImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, ValvobexPhotoActivity.class);
                            intent.putExtra("url", url);
                            activity.startActivity(intent);
                        }
                    });
                }
				else 
				{
					viewHolder.postItemImageLayout.setVisibility(View.GONE);
					viewHolder.postItemSubText.setVisibility(View.VISIBLE);
					viewHolder.postItemSubText.setText(latestComment.text);

				}
				
				// Topic and comment rows never show the post action button.
				viewHolder.postAction.setVisibility(View.GONE);
				
				updateLikeButton(item, viewHolder.postLikeNumber, viewHolder.postLikeImage);
				
				viewHolder.postLike.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v)
					{
						if (ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous())
						{
							synchronized (items)
							{
								ValvobexProtocolWrapper valvobexProtocolWrapper = new ValvobexProtocolWrapper(null);
								// Topics and comments use separate like calls. A comment like is
								// aimed at the first comment, the same one shown in the row, and
								// is stored with the topic id.
								if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC)
								{
									if (item.localIsLike)
										valvobexProtocolWrapper.unlikeTopic(topic.id);
									else
										valvobexProtocolWrapper.likeTopic(topic.id);
									item.localIsLike = !item.localIsLike;
									ValvobexPreferences.instance.userInfo.setTopicLiked(topic, item.localIsLike);
								}
								else 
								{	
									ValvobexTopic.Comment comment = topic.comments.get(0);
									if (item.localIsLike)
										valvobexProtocolWrapper.unlikeTopicComment(topic.id, comment.id);
									else
										valvobexProtocolWrapper.likeTopicComment(topic.id, comment.id);
									item.localIsLike = !item.localIsLike;
									ValvobexPreferences.instance.userInfo.setTopicCommentLiked(topic.id, comment, item.localIsLike);
								}

								// The count moves by one in the same direction as the flag and
								// never drops below 0, as in the other like handlers.
								if (item.localIsLike)
									item.numLikes += 1;
								else
								{
									item.numLikes -= 1;
									if (item.numLikes < 0)
										item.numLikes = 0;
								}

								notifyDataSetChanged();
							}
						}
						else {
							ValvobexDisplayUtils.displaySignInDialog(activity, activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_like")));
						}
					}
				});
			}
			else 
			{
				// Any other like type shows neither the image area nor the embedded post.
				viewHolder.likeItemLayout.setVisibility(View.GONE);
                viewHolder.likePostOuterLayout.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	/**
	 * Writes numLikes as text and picks the on or off drawable from localIsLike. Every like
	 * handler rebinds through this method after it changes those fields.
	 */
	private void updateLikeButton(ValvobexFeedItem item, TextView likeNumber, ImageView likeImage)
	{
		likeNumber.setText(item.numLikes + "");
		if (item.localIsLike)
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_on"));
		else 
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_off"));
	}
	
	/**
	 * Passes the user to the profile screen as a ValvobexUserIdentifier in the "user" extra, and
	 * starts it for a result with the shared general request code.
	 */
	private void openUserProfile(ValvobexUser user)
	{
		Intent intent = new Intent(activity, ValvobexProfileActivity.class);
		intent.putExtra("user", new ValvobexUserIdentifier(user));
		activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}
	
	/**
	 * isClean is true when the screen is opened from the comment button and false when it is
	 * opened from titles, photos or comment spans. The extra is only passed on here.
	 */
	private void openTopic(int topicId, boolean isClean)
	{
		Intent intent = new Intent(activity, ValvobexTopicActivity.class);
		intent.putExtra("topicId", topicId);
		intent.putExtra("isClean", isClean);
		activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}
	
	/**
	 * Keeps the views of one row so they are looked up only when the row is inflated. The fields
	 * fall into the event, post and like sections, and the like section holds an embedded post
	 * block.
	 */
	private static class ViewHolder 
	{
		/**
		 * Root of the row content. Hiding it is how anonymous, empty or unsupported entries are
		 * left out of the list.
		 */
		public View layout;
		public ImageView userImage;

		public View event;
		public TextView eventText;
		public TextView eventTime;
		public ValvobexFollowButton eventFollow;
		public View post;
		public TextView postText;
		public TextView postTime;
		public View postItem;
		public ImageView postItemImage;
		public TextView postItemText;
		public TextView postItemSubText;

        public View postItemImageLayout;
        public ImageView postItemImageImage;
        public ProgressBar postItemImageProgress;

        public View postLikeLayout;
		public View postLike;
		public ImageView postLikeImage;
		public TextView postLikeNumber;
		public Button postAction;
		public View like;
		public TextView likeText;
		public TextView likeTime;
		public View likeItemLayout;
		public View likeItem;
		public ImageView likeItemImage;
		public ImageButton likeItemPlay;
		public View likeLikeLayout;
		public View likeLike;
		public ImageView likeLikeImage;
		public TextView likeLikeNumber;
		public ValvobexCommentButton likeComment;
		public View likeShare;

        /**
         * Embedded copy of a post used when the liked object is a POST. It mirrors the fields of
         * the post section.
         */
        public View likePostOuterLayout;
        public View likePostLayout;
        public ImageView likePostUserImage;
        public View likePostPost;
        public TextView likePostPostText;
        public TextView likePostPostTime;
        public View likePostPostItem;
        public ImageView likePostPostItemImage;
        public TextView likePostPostItemText;
        public TextView likePostPostItemSubText;
        public View likePostPostLikeLayout;
        public View likePostPostLike;
        public ImageView likePostPostLikeImage;
        public TextView likePostPostLikeNumber;
        public Button likePostPostAction;
	}
}
