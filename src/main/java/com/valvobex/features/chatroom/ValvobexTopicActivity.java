/*
 * Shows one topic and its comments, and lets a signed-in user add text, sticker and photo
 * comments. onCreate takes the topic id and the isClean flag from the intent, looks the topic up
 * in the controller, and then fetches it by id. The gotTopic callback fills the comment list; with
 * isClean it instead replaces the topic and rebuilds the header and adapter, and it may also place
 * a native ad. Later comments arrive through gotTopicUpdate and earlier ones through
 * getEarlierMessages; both add to topic.comments, which refreshComments re-sorts by id and marks
 * with the user's likes before the adapter redraws. Text and stickers are sent through
 * onComposeResult, and photos through onActivityResult.
 */
package com.valvobex.features.chatroom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.api.ValvobexAdPlacement;
import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSticker;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexChatroomControllerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.keyboard.ValvobexKeyboardHelper;
import com.valvobex.features.keyboard.ValvobexKeyboardListener;
import com.valvobex.features.keyboard.ValvobexStickerController;
import com.valvobex.features.keyboard.ValvobexStickerControllerObserver;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageUtils;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ValvobexTopicActivity extends ValvobexFeatureActivity implements ValvobexChatroomControllerObserver, ValvobexKeyboardListener, ValvobexStickerControllerObserver {

	/**
	 * The topic being shown, passed to the header and to ValvobexTopicAdapter; it is replaced as a
	 * whole when an isClean fetch arrives.
	 */
	private ValvobexTopic topic;

	private ListView listView;
	private ValvobexTopicAdapter adapter;
	private ValvobexTopicHeaderView header;
	private EditText editText;
	private ValvobexKeyboardHelper keyboardHelper;
	/**
	 * Read from the intent with a default of false; when true, the activity stays open even if the
	 * controller does not know the topic, and the fetched topic replaces whatever was found.
	 */
	private boolean isClean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_topic"));

		ValvobexChatroomController.registerObserver(this);
		ValvobexStickerController.registerObserver(this);

		int topicId = (Integer)getIntent().getExtras().get("topicId");		
		isClean = getIntent().getExtras().getBoolean("isClean", false);

		topic = ValvobexChatroomController.instance.getTopicById(topicId);
		// Without isClean, a topic unknown to the controller ends the activity at once; the return
		// keeps the rest of onCreate from running on a finishing activity.
		if (topic == null && !isClean) {
			finish();
			return;
		}

		ValvobexEventLogger.instance.addFeatureViewedEvent("blog", topicId);

		initTitleBar(null, "Post");

		listView = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexList"));

		// With isClean and no known topic, no header or adapter is set here; gotTopic creates both
		// once the fetched topic arrives.
		if (topic != null) {

			header = new ValvobexTopicHeaderView(this, topic, isClean);
			listView.addHeaderView(header);

			adapter = new ValvobexTopicAdapter(this, topic);
			listView.setAdapter(adapter);

		}

		editText = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexChatEditText"));
		findViewById(ValvobexResources.getResourceId("id/valvobexChatSend")).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Passes a null content type for plain text; the field is cleared and the keyboard
				// hidden even when onComposeResult declines to send, as it does for an anonymous
				// user.
				onComposeResult(editText.getText().toString(), null);
				editText.setText("");
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});		
		
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			
			@Override
			public void gotTopic(final ValvobexTopic aTopic, List<ValvobexAdPlacement> ads) {
				// The listener may be called off the UI thread, so every view and topic change
				// happens inside runOnUiThread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

						if (isClean) {
							topic = aTopic;
							
							if (topic != null) {						

								// The old header is removed before the new one is added, so the
								// list carries a single header for the fetched topic.
								listView.removeHeaderView(header);
								header = new ValvobexTopicHeaderView(ValvobexTopicActivity.this, topic, isClean);
								try {
									listView.addHeaderView(header);
								} catch (Throwable e) {
									ValvobexLogger.e("addHeaderView failed", e);
								}

								adapter = new ValvobexTopicAdapter(ValvobexTopicActivity.this, topic);
								listView.setAdapter(adapter);
								ValvobexChatroomController.instance.addObjectTopic(topic);
								refreshComments();
							}							

						} else {
							if (topic != null) {								
								// Starts from an empty list so that updateTopicComments, which
								// appends, leaves exactly the fetched comments rather than the
								// cached ones plus duplicates.
								topic.comments = new ArrayList<ValvobexTopic.Comment>();
								updateTopicComments(aTopic, false);
								// Clears hasNew, the flag that picks the on or off comment icon in
								// ValvobexChatroomAdapter.
								topic.hasNew = false;
							}
						}

						// Only the first placement is checked: an ad is inserted at that
						// placement's position when its type is 0 and the ads controller allows a
						// native ad, and updateList(false) then redraws without scrolling.
						if (ads != null && ads.size() > 0 &&
								ads.get(0).type == 0 && ValvobexAppAdsController.instance.shouldDisplayNativeAd()) {
							ValvobexAppAd appAd = ValvobexAppAdsController.instance.consumeNativeAd();
							if (appAd != null) {
								adapter.setAppAd(appAd, ads.get(0).position);						
								updateList(false);
							}
						}
						if (aTopic != null) {
							// Records the id of the topic now on screen with the controller;
							// onDestroy clears it again through resetTopicId.
							ValvobexChatroomController.instance.setTopicId(aTopic.id);
						}
						ValvobexDisplayUtils.setProgressBar(ValvobexTopicActivity.this, false);
					}

				});
			}
		});

		// The third argument is 0 here, while getEarlierMessages passes the id of the last comment
		// in the sorted list.
		wrapper.getTopic(topicId, isClean, 0);		

		ValvobexDisplayUtils.setProgressBar(this, true);
		
		keyboardHelper = new ValvobexKeyboardHelper(this, editText, this);
		keyboardHelper.init();
		
	}

	@Override
	public void onBackPressed() {
		// While the helper's special keyboard is open, the back press is consumed and the activity
		// stays open.
		if (keyboardHelper.isSpecialKeyboardOpen()) {
			return;
		} else {
			super.onBackPressed();
		}
	}
	
	protected void onComposeResult(final String text, final String contentType) {

		// The sign-in check comes first, so an anonymous user gets the dialog even for empty text;
		// the empty-text and no-topic checks follow it.
		if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
			ValvobexDisplayUtils.displaySignInDialog(this, getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_message")));
			return;
		}

		if (topic == null || text == null || text.equals("")) {
			return;
		}

		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				valvobexAgent.updateNow();			
				if (ValvobexPreferences.instance.shareActivities) {
					ValvobexController.instance.addFeed();
					ValvobexProtocolWrapper wrapper2 = new ValvobexProtocolWrapper(null);
					wrapper2.sendCommentFeed(topic.id);
				}
			}		
		});
		
		wrapper.addComment(topic.id, text, contentType);
		
		// The event is logged as soon as the request starts, not when onDone arrives.
		ValvobexEventLogger.instance.addEvent("blog", "comment-posted", topic.id);					
	}

	@Override
	public void gotNewTopics() {		
	}

	protected void updateList(final boolean scrollDown) {	
		ValvobexTopicActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {							
				// Scrolling happens after notifyDataSetChanged, so the count that scrollToNewest
				// reads already includes the new rows.
				adapter.notifyDataSetChanged();	
				ValvobexDisplayUtils.setProgressBar(ValvobexTopicActivity.this, false);		
				if (scrollDown) {
					scrollToNewest();
				}
			}
		});
	}

	public void openCommentEditText() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void updateTopicComments(ValvobexTopic aTopic, boolean withScroll) {
		// Updates whose id differs from the shown topic are dropped, as are any that arrive before
		// a topic exists.
		if (topic == null || topic.id != aTopic.id) {
			return;
		}
		
		topic.changeNumber = aTopic.changeNumber;
		// New comments are appended and then put in order by refreshComments, so the order in
		// which they arrive does not matter.
		topic.comments.addAll(aTopic.comments);
		
		// scroll only when one of the new comments is the current user's
		boolean isMe = false;
		if (withScroll) {
			for (ValvobexTopic.Comment comment : aTopic.comments) {
				if (comment.user.isMe()) {
					isMe = true;
					break;
				}
			}
		}
		refreshComments();
		updateList(isMe && withScroll);
	}

	private void refreshComments() {
		// Read on each call, so the sort follows the current chatroomTopNewest setting; for
		// example, ids 5, 2 and 9 become 2, 5, 9 when it is false and 9, 5, 2 when it is true.
		final boolean topNewest = ValvobexPreferences.instance.applicationData.chatroomTopNewest;
		Comparator<ValvobexTopic.Comment> comparator = new Comparator<ValvobexTopic.Comment>() {
			@Override
			public int compare(ValvobexTopic.Comment o1, ValvobexTopic.Comment o2) {
				if (!topNewest) {
					if (o1.id < o2.id) {
						return -1;
					}	
					return o1.id > o2.id ? 1 : 0;
				}
				if (o1.id > o2.id) {
					return -1;
				}
				return o1.id < o2.id ? 1 : 0;
			}
		};

		Collections.sort(topic.comments, comparator);

		for (ValvobexTopic.Comment comment : topic.comments) {				
			// The like state is taken from the stored user info for every comment after each sort,
			// so newly merged comments get it too.
			comment.localIsLike = ValvobexPreferences.instance.userInfo.getTopicCommentLiked(topic.id, comment);
		}		
	}

	@Override
	public void gotTopicUpdate(final ValvobexTopic aTopic) {
		// The service delivers updates on its fetcher thread, and the list is read on the UI thread.
		if (ValvobexUtils.postedToMainThread(new Runnable() { public void run() { gotTopicUpdate(aTopic); } })) {
			return;
		}
		updateTopicComments(aTopic, true);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ValvobexChatroomController.unregisterObserver(this);
		ValvobexStickerController.unregisterObserver(this);
		// The topic's changeNumber, copied from each update in updateTopicComments, is set to -1
		// when the screen closes.
		if (topic != null) {
			topic.changeNumber = -1;
		}
		ValvobexChatroomController.instance.resetTopicId();

	}

	public void scrollToNewest() {
		// With newest first, the newest comment sits at index 0; otherwise it sits at count-1, so
		// 12 rows select index 11.
		if (ValvobexPreferences.instance.applicationData.chatroomTopNewest) {
			int count = adapter.getCount();
			if (count > 0) {
				listView.setSelection(0);
			}
		} else {
			int count = adapter.getCount();
			if (count > 0) {
				listView.setSelection(count-1);
			}
		}
	}

	@Override
	public void stickerClicked(ValvobexSticker sticker) {
		onComposeResult(sticker.url, "sticker");
	}

	@Override
	public void statusChanged() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Sticker packs are reloaded on the UI thread because the sticker controller's
				// status change may arrive from another thread.
				keyboardHelper.setStickerPacks();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
    		if(requestCode == VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE) {
    			
    			// Applies the same sign-in rule as onComposeResult, checked before the photo is
    			// read from the intent.
    			if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
    				ValvobexDisplayUtils.displaySignInDialog(this, getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_message")));
    				return;
    			}
    			
    			Bitmap photo = keyboardHelper.getPhotoFromIntent(this, data);    			
    			// As with a text comment, nothing is sent before the topic has arrived.
    			if (photo == null || topic == null) {
    				return;
    			}
    			
    			// The full-size image is encoded before photo is replaced by its scaled and
    			// cropped copy, which supplies the second string and the local preview bitmap.
    			final String imageString = ValvobexImageUtils.imageToBase64(photo);
    			photo = ValvobexImageUtils.scaleAndCrop(photo, ValvobexImageUtils.ResizeMode.SMALL);
    			final String smallImageString = ValvobexImageUtils.imageToBase64(photo);
    			
    			final ValvobexTopic.Comment comment = new ValvobexTopic.Comment();
    			comment.bitmap = photo;
    			comment.contentType = "image";
    			comment.user = ValvobexPreferences.instance.user;
    			comment.time = new Date(System.currentTimeMillis() - ValvobexPreferences.instance.timeDiff);
    			
    			if (topic != null) {
    				// The preview is inserted at index 0 without a sort, so it appears before the
    				// upload finishes; its text is filled in when gotUrl arrives.
    				topic.comments.add(0, comment);
    			}
    			adapter.notifyDataSetChanged();
    			
    			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
    				
    				@Override
    				public void gotUrl(String url) {
    					// The returned url becomes the comment's text, and the rows are then
    					// redrawn on the UI thread.
    					comment.text = url;
    					runOnUiThread(new Runnable() {
    						
    						@Override
    						public void run() {
    							adapter.notifyDataSetChanged();
    						}
    					});
    				}
    			});
    			
    			wrapper.addImageComment(imageString, smallImageString, topic.id);
    			
    		}
    	}
	}
	
	public void getEarlierMessages() {
		// Uses the id of the last comment in the sorted list as the starting point for the
		// request, so the list needs at least one comment.
		int fromCommentId = topic.comments.get(topic.comments.size() - 1).id; 
		ValvobexDisplayUtils.setProgressBar(this, true);
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			
			@Override
			public void gotTopic(final ValvobexTopic aTopic, final List<ValvobexAdPlacement> ads) {
				// The list is read on the UI thread, so the earlier comments are added there, and
				// the whole list is re-sorted as updateTopicComments does.
				if (ValvobexUtils.postedToMainThread(new Runnable() { public void run() { gotTopic(aTopic, ads); } })) {
					return;
				}
				topic.comments.addAll(aTopic.comments);
				refreshComments();
				// Redraws without scrolling, so the reader keeps their place while earlier
				// comments load.
				updateList(false);
			}
		});

		wrapper.getTopic(topic.id, false, fromCommentId);
		
	}
		
}
