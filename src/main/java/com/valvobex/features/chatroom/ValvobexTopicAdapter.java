/*
 * Supplies a topic's chat list with one row per comment, plus one optional app ad row inserted at
 * a set index. getCount and getItem map list positions onto topic.comments, shifting every comment
 * at or after the ad slot by one. getView reuses a holder cached on each row view and fills either
 * the comment widgets or the ad web view. Comment rows wire like, delete, profile and load-earlier
 * actions that change the shared comment list or call back into the activity. setAppAd only stores
 * the ad, so the list shows it after its next refresh.
 */
package com.valvobex.features.chatroom;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.features.keyboard.ValvobexPhotoActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexCachedImageFetcher;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;
import com.valvobex.utils.ValvobexUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressLint({ "InlinedApi", "NewApi", "SetJavaScriptEnabled" })
public class ValvobexTopicAdapter extends BaseAdapter {
	private LayoutInflater inflater;
    private ValvobexTopic topic;
    private ValvobexTopicActivity activity;
	// Overwritten by every getView call; setMessageContent reads this field instead of taking a
	// holder, so it is only valid while the current getView call runs.
	private ViewHolder viewHolder;
    // Passed to every user, sticker and image fetch made for a row.
    private ValvobexImageRepositoryListener updateListListener;
    
    private ValvobexAppAd appAd;
	// List index of the ad row; comments at this index or later move down one position.
	private int adPosition;
	// Makes sure the ad impression is reported and marked only once per adapter, however many
	// times the ad row is redrawn.
	private boolean nativeAppAdDisplayed;
	
    public ValvobexTopicAdapter(ValvobexTopicActivity activity, ValvobexTopic topic) {
    	this.inflater = LayoutInflater.from(activity);
    	this.activity = activity;
    	this.topic = topic;
    	this.updateListListener = ValvobexDisplayUtils.getUpdateListListener(this.activity, this);	
	}
    
    // Cached child views of one row, stored as the row's tag so recycled rows skip the
    // findViewById lookups.
    private static class ViewHolder {
    	public View post;
    	public TextView postText;
    	public TextView postTime;
    	public View postLike;
    	public ImageView postLikeImage;
    	public TextView postLikeNumber;
        public View layout;
        public ImageView userImage;
        public ImageButton moreButton;
        public View loadEarlierTop;
        public View loadEarlierBottom;

        public ImageView stickerImage;
        public View imageLayout;
        public ProgressBar imageProgress;
        public ImageView imageImage;
        
        public View adLayout;
        public WebView adWebView;
        public View adButton;
    }

    // Builds or recycles a row, then sets it up as a comment or as the ad; each branch resets the
    // visibility of the other branch's widgets, because a recycled view may have shown either
    // kind.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
        	convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_topic_item"), null);

            viewHolder = new ViewHolder();
            viewHolder.post = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPost"));
            viewHolder.postText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostText"));
            viewHolder.postTime = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostTime"));
            viewHolder.postLike = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLike"));
            viewHolder.postLikeImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeImage"));
            viewHolder.postLikeNumber = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeNumber"));
            viewHolder.layout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLayout"));
            viewHolder.userImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemUserImage"));
            viewHolder.moreButton = (ImageButton) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexMore"));
            
            viewHolder.stickerImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemSticker1"));
            viewHolder.imageLayout = convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemImageLayout1"));
            viewHolder.imageProgress = (ProgressBar) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemImageProgress1"));
            viewHolder.imageImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatItemImage1"));
                        
            viewHolder.loadEarlierTop = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier"));
            viewHolder.loadEarlierBottom = convertView.findViewById(ValvobexResources.getResourceId("id/scringoChatLoadEarlier2"));
                       
            viewHolder.adLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexAppAdLayout"));
            viewHolder.adWebView = (WebView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexAppAdWebView"));
            viewHolder.adButton = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexAppAdButton"));
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Positions past the current count can be requested while the data changes; the recycled
        // view is returned as it is.
        if (topic.comments==null || getCount() <= position) {
        	return convertView;
        }
        
        Object commentOrAd = getItem(position);
        if (commentOrAd instanceof ValvobexTopic.Comment) {
	        viewHolder.adLayout.setVisibility(View.GONE);
	        
        	final ValvobexTopic.Comment comment = (ValvobexTopic.Comment) commentOrAd;
        	
	        viewHolder.loadEarlierTop.setVisibility(View.GONE);
	        viewHolder.loadEarlierBottom.setVisibility(View.GONE);
	        // Shows the load-earlier control only when a full page is loaded (count at least
	        // maxMessagesPerUpdate), the comment id is above 1, and the row is at the oldest end
	        // of the list. E.g. with a maximum of 20, 20 rows, oldest-on-top and a comment id of
	        // 57, position 0 gets the top control. getCount includes the ad row, so the ad counts
	        // toward the threshold.
	        if (getCount() >= ValvobexPreferences.instance.applicationData.maxMessagesPerUpdate && comment.id>1 && 
	        		((position==0 && ValvobexPreferences.instance.applicationData.chatroomTopNewest==false) ||
	        				(position==getCount()-1 && ValvobexPreferences.instance.applicationData.chatroomTopNewest==true))) {
	        	View loadEarlier = viewHolder.loadEarlierTop;
	        	// When the newest messages are on top, the oldest end is the last row, so the
	        	// bottom control is used.
	        	if (ValvobexPreferences.instance.applicationData.chatroomTopNewest==true) 
	        		loadEarlier = viewHolder.loadEarlierBottom;
	        	loadEarlier.setVisibility(View.VISIBLE);
	        	loadEarlier.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		        		activity.getEarlierMessages();
					}
	        	});
	        }
	
	        // An anonymous author's row hides its whole layout and returns before any listeners or
	        // content are set.
	        if (comment.user.isAnonymous()) {
	        	viewHolder.layout.setVisibility(View.GONE);
	        	return convertView;
	        } else {
	        	viewHolder.layout.setVisibility(View.VISIBLE);
	        }
	
	    	viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ValvobexActionUtils.openUserProfile(activity, comment.user);
				}
	    	});
			ValvobexDisplayUtils.getUserImage(comment.user, viewHolder.userImage, updateListListener);
			// The delete menu button is shown only on the user's own comments.
			if (comment.user.isMe()) {
	            viewHolder.moreButton.setVisibility(View.VISIBLE);
			} else {
	            viewHolder.moreButton.setVisibility(View.GONE);        				
			}
			viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ValvobexDisplayUtils.displayYesNoDialog(activity, 
							activity.getString(ValvobexResources.getResourceId("string/valvobex_text_comment_delete_title")),
							activity.getString(ValvobexResources.getResourceId("string/valvobex_text_comment_delete_message")),
							activity.getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")),
							activity.getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")),
					new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            // Only the confirm button acts; cancel just closes the dialog.
				            switch (which){
				            case DialogInterface.BUTTON_POSITIVE:
				    			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
									@Override
									public void onDone() {
										// The list is read on the UI thread, so the comment is
										// removed there.
										if (ValvobexUtils.postedToMainThread(new Runnable() { public void run() { onDone(); } })) {
											return;
										}
										// The comment is removed locally only after the server
										// call reports done, and updateList then refreshes the
										// rows.
										topic.comments.remove(comment);
										updateList();
									}
				    			});
				    			wrapper.deleteComment(topic.id, comment.id);
				                break;
				            }
				        }});
				}
			});

            setMessageContent(comment);
            viewHolder.postTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(comment.time));
            
            viewHolder.post.setVisibility(View.VISIBLE);
			// Count and icon come from the comment's local like state, which the click handler
			// below toggles.
			updateLikeButton(comment, viewHolder.postLikeNumber, viewHolder.postLikeImage);
	    	viewHolder.postLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A missing or anonymous signed-in user gets a sign-in prompt instead of a
					// like.
					if (ValvobexPreferences.instance.user==null || 
							ValvobexPreferences.instance.user.isAnonymous()) 
						ValvobexDisplayUtils.displaySignInDialog(activity, 
								activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_like")));
					else {
						// With no listener, the request runs without a callback, and the local
						// state below is changed at once whatever the server answers.
						ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
						if (comment.localIsLike)
							protocolWrapper.unlikeTopicComment(topic.id, comment.id);
						else
							protocolWrapper.likeTopicComment(topic.id, comment.id);
						comment.localIsLike = !comment.localIsLike;
				    	// Stores the new like state in the user's info so it is kept with the
				    	// topic.
				    	ValvobexPreferences.instance.userInfo.setTopicCommentLiked(topic.id, comment, comment.localIsLike);
						if (comment.localIsLike) 
							comment.nLikes++;
						else {
							// Clamped so the count never goes below zero; e.g. an unlike at 0
							// likes gives -1, which is reset to 0.
							comment.nLikes--;
							if (comment.nLikes<0) 
								comment.nLikes = 0;
						}
						notifyDataSetChanged();
					}
				}
	    	});

        } else if (commentOrAd instanceof ValvobexAppAd) {
        	// The impression is counted on the first draw of the ad row only.
        	if (!nativeAppAdDisplayed) {
    			ValvobexAppAdsUtils.impressWeb(4);
    			ValvobexAppAdsController.instance.markNativeAdDisplayed();
        		nativeAppAdDisplayed = true;
        	}
	        viewHolder.loadEarlierTop.setVisibility(View.GONE);
	        viewHolder.loadEarlierBottom.setVisibility(View.GONE);
	        viewHolder.layout.setVisibility(View.GONE);
	    	viewHolder.adLayout.setVisibility(View.VISIBLE);
	    	viewHolder.adWebView.setVisibility(View.VISIBLE);
	    	// Runs the ad HTML with JavaScript on a transparent background; on Honeycomb and later
	    	// a software layer is used for the web view.
	    	viewHolder.adWebView.getSettings().setJavaScriptEnabled(true);
	    	viewHolder.adWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		        viewHolder.adWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
	    	// Any navigation from inside the ad HTML is blocked in the web view and sent to the
	    	// discovery screen with the ad's click URL, and the click is logged.
	    	viewHolder.adWebView.setWebViewClient(new WebViewClient() {
	    	    @Override
	    	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			ValvobexAppAdsUtils.clickWeb(4);
	    			Intent intent = new Intent(activity, ValvobexAppDiscoveryActivity.class);
	    			intent.putExtra("clickUrl", appAd.url);
	    			activity.startActivity(intent);
					ValvobexEventLogger.instance.addEvent("blog", "ad-clicked", topic.id);
	    	        return true;
	    	    }
	    	});
	    	// The ad button follows the same click path as a link tapped inside the ad HTML.
	    	viewHolder.adButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			ValvobexAppAdsUtils.clickWeb(4);
	    			Intent intent = new Intent(activity, ValvobexAppDiscoveryActivity.class);
	    			intent.putExtra("clickUrl", appAd.url);
	    			activity.startActivity(intent);
					ValvobexEventLogger.instance.addEvent("blog", "ad-clicked", topic.id);
				}
	    	});
	    	try {
	    		// URLEncoder turns spaces into '+', which loadData would show as literal plus
	    		// signs, so they are turned back into spaces; literal '+' characters were encoded
	    		// as %2B and are not affected.
	    		String urlencodedHtml = URLEncoder.encode(appAd.html, "UTF-8");
				urlencodedHtml = urlencodedHtml.replaceAll("\\+", " ");
				viewHolder.adWebView.loadData(urlencodedHtml,"text/html","UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, the web view keeps whatever content it already had.
				e.printStackTrace();
			}
        }
        
        return convertView;
    }

    // E.g. 10 comments with an ad at index 3 gives 11 rows; with the ad at index 10 or later it
    // gives 10, so an ad slot past the end is not shown.
    public int getCount() {
    	if (topic.comments==null)
    		return 0;
    	else {
	    	if (appAd==null) 
	    		return topic.comments.size();
	    	else {
		    	if (topic.comments.size()<=adPosition) 
		    		return topic.comments.size();
		    	else
		    		return topic.comments.size()+1;
	    	}
    	}
    }

    // E.g. with the ad at index 3, positions 0 to 2 are comments 0 to 2, position 3 is the ad, and
    // position 4 is comment 3.
    public Object getItem(int position) {
    	if (appAd==null) {
			return topic.comments.get(position);
    	} else {
			if (position<adPosition) return topic.comments.get(position);
	    	else if (position==adPosition) return appAd;
	    	else return topic.comments.get(position-1);
    	}
    }

    // Every row has id 0, so row ids cannot tell items apart.
    public long getItemId(int position) {
        return 0;
    }
    
    // Posts the refresh to the UI thread, so it can be called from any thread.
    private void updateList(){
    	activity.runOnUiThread(new Runnable(){
			public void run(){
				notifyDataSetChanged();
			}
    	});
    }

	// Shows the like count as text and picks the on or off icon from the comment's local like
	// state.
	private void updateLikeButton(ValvobexTopic.Comment comment, TextView likeText, ImageView likeImage) {
		likeText.setText(""+comment.nLikes);
		if (comment.localIsLike) 
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_on"));
		else 
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_off"));
	}

    // Fills the content widgets for the three content types: sticker, image, and plain text for
    // anything else. contentType must not be null, because equals is called on it.
    private void setMessageContent(final ValvobexTopic.Comment comment) {
        String senderDisplayName = ValvobexDisplayUtils.getDisplayName(comment.user);
        // For a sticker, the comment text holds the image to show; the cached bitmap is used
        // first, and the like control is hidden.
        if (comment.contentType.equals("sticker")) {
            viewHolder.stickerImage.setVisibility(View.VISIBLE);
            viewHolder.imageLayout.setVisibility(View.GONE);
			viewHolder.postLike.setVisibility(View.GONE);
            Bitmap bm = ValvobexCachedImageFetcher.getFromCache(activity, comment.text);
            if (bm==null) {
            	// When the fetch cannot give an image right away, the row is cleared so a recycled
            	// row does not show an old sticker.
            	boolean ret = ValvobexDisplayUtils.getImage(comment.text, viewHolder.stickerImage, updateListListener);
            	if (!ret)
            		viewHolder.stickerImage.setImageBitmap(null);
            } else {
            	viewHolder.stickerImage.setImageBitmap(bm);
            }
            viewHolder.postText.setText(senderDisplayName);
        } else if (comment.contentType.equals("image")) {
        	viewHolder.stickerImage.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.VISIBLE);
			viewHolder.postLike.setVisibility(View.VISIBLE);
			viewHolder.postLike.setEnabled(true);
        	// A null text with a local bitmap is an image still being sent; it is shown with the
        	// progress bar, and the image and like control are disabled until the address arrives.
        	if (comment.text==null) {
        		if (comment.bitmap!=null) {
                	viewHolder.imageProgress.setVisibility(View.VISIBLE);
                    viewHolder.imageImage.setImageBitmap(comment.bitmap);
                    viewHolder.imageImage.setEnabled(false);
					viewHolder.postLike.setEnabled(false);
        		}
        	} else {
                viewHolder.imageProgress.setVisibility(View.GONE);
                // Drops the four characters of ".jpg" and adds "_small.jpg"; e.g. "photo.jpg"
                // (length 9) becomes "photo" plus "_small.jpg".
                if (comment.text.endsWith(".jpg")) {
                	// Thumbnail lives next to the full image with a "_small" suffix
                	String imageFileNameSmall = comment.text.substring(0, comment.text.length()-4) + "_small.jpg"; 
                	boolean ret = ValvobexDisplayUtils.getImage(imageFileNameSmall, viewHolder.imageImage, updateListListener);
                	// While the thumbnail is not ready, the progress bar stays visible over an
                	// empty image.
                	if (!ret) {
                		viewHolder.imageProgress.setVisibility(View.VISIBLE);
                		viewHolder.imageImage.setImageBitmap(null);
                	} else
                		viewHolder.imageImage.setEnabled(true);
                } else {
                	// For an image address not ending in ".jpg", the image is cleared and the
                	// method returns early, before the sender name, the click handler and clickify
                	// are set.
                	viewHolder.imageImage.setImageBitmap(null);
                	return;
                }
            }
            viewHolder.postText.setText(senderDisplayName);
            viewHolder.imageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A pending image has no URL to open yet.
					if (comment.text == null) return;
					Intent intent = new Intent(activity, ValvobexPhotoActivity.class);
					intent.putExtra("url", comment.text);
					activity.startActivity(intent);
				}
            });
        } else {
            viewHolder.stickerImage.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.GONE);
			viewHolder.postLike.setVisibility(View.VISIBLE);
			viewHolder.postLike.setEnabled(true);
        	// Plain text is shown after the sender's name and a space, so the name fills the first
        	// characters of the text.
        	viewHolder.postText.setText(senderDisplayName + " " + comment.text);
        }
        // Characters 0 up to the name's length are the sender name in each branch; that range gets
        // the leading color and is linked to the comment's user.
        ValvobexDisplayUtils.clickify(viewHolder.postText, ValvobexDisplayUtils.getLeadingColor(), 0, senderDisplayName.length(), comment.user, activity);
	}

	// Only stores the ad and its slot; the rows change on the next list refresh.
	public void setAppAd(ValvobexAppAd appAd, int adPosition) {
		this.appAd = appAd;
		this.adPosition = adPosition;
	}
}
