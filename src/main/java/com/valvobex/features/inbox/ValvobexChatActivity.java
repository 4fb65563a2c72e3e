/*
 * Shows one conversation with a single user. The user identifier from the intent is resolved to a
 * user, and the inbox controller's cached chat is used when it is flagged updated; otherwise the
 * chat is fetched from the server. Its messages are bound to a ListView adapter. Text, stickers
 * and chosen photos all go out through ValvobexProtocolWrapper; text and stickers share
 * onComposeResult, while photos are added locally before upload and get their URL later. Server
 * and inbox callbacks funnel into updateList, which refreshes the adapter and hides the progress
 * bar on the UI thread.
 */
package com.valvobex.features.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSticker;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexInboxControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.keyboard.ValvobexKeyboardHelper;
import com.valvobex.features.keyboard.ValvobexKeyboardListener;
import com.valvobex.features.keyboard.ValvobexPhotoActivity;
import com.valvobex.features.keyboard.ValvobexStickerController;
import com.valvobex.features.keyboard.ValvobexStickerControllerObserver;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.service.ValvobexMessagesObserver;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexImageUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.Date;
import java.util.List;

public class ValvobexChatActivity extends ValvobexFeatureActivity implements ValvobexMessagesObserver, ValvobexInboxControllerObserver, ValvobexKeyboardListener, ValvobexStickerControllerObserver {
	private ValvobexUser user;
	/**
	 * Copied from chat.isSystem in handleNewChat and false until a chat is loaded; it decides both
	 * the recipient and whether a sent message is echoed locally or confirmed by a dialog.
	 */
	protected boolean isSystem;
	private ValvobexChatAdapter adapter;
	private ListView listView;
	private EditText editText;
	/**
	 * Replaced whole in updateData and grown in getEarlierMessages; its messages list is the
	 * adapter's data, so it is locked whenever it is read by position.
	 */
	protected ValvobexChat chat;
	private ValvobexKeyboardHelper keyboardHelper;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(ValvobexResources.getResourceId("layout/valvobex_chat"));

        // Observers are registered before the user lookup, so they are in place even when the
        // activity finishes early, and onDestroy removes them.
        ValvobexStickerController.registerObserver(this);
        adapter = new ValvobexChatAdapter(this);
        ValvobexInboxController.registerObserver(this);
        
        final ValvobexUserIdentifier userIdentifier = (ValvobexUserIdentifier)getIntent().getSerializableExtra("user");
        user = ValvobexUserRepository.instance.getUser(userIdentifier);
        // An identifier the repository does not know ends the activity before any view is wired.
        if (user == null) {
        	finish();
        	return;
        }
    	
    	ValvobexTitleBar titleBar = initTitleBar();
    	titleBar.setTitle(ValvobexDisplayUtils.getDisplayName(user));
    	titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton")).setVisibility(View.VISIBLE);
    	
    	final ImageView userImageView = (ImageView)titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
    	// When the image arrives later, the listener reruns getUserImage on the UI thread with no
    	// listener, so the second call only draws and registers nothing further.
    	ValvobexDisplayUtils.getUserImage(user, userImageView, new ValvobexImageRepositoryListener() {
            public void onImageFetched() {
            	runOnUiThread(new Runnable() {
            		public void run() {
                        ValvobexDisplayUtils.getUserImage(user, userImageView, null);
            		}
            	});
            }
        });
        
        userImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                Intent intent = new Intent(ValvobexChatActivity.this, ValvobexProfileActivity.class);
                intent.putExtra("user", userIdentifier);
                startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
        
    	listView = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexChatList"));
		listView.setAdapter(adapter);
		// Stacking from the bottom with the always-scroll transcript mode keeps the newest rows in
		// view whenever notifyDataSetChanged adds messages.
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // chat.messages is locked, as the adapter locks it while it counts and reads it.
                synchronized(chat.messages) {
                    // The list is shown newest-last, so map the row back to the message index
	                position = adapter.getCount() - 1 - position;
	                // For example, with 10 rows, tapping row 0 reads index 9 and tapping row 9
	                // reads index 0.
	                ValvobexMessage message = chat.messages.get(position);
	
	                // Only image messages whose URL has arrived open the photo viewer; a freshly
	                // sent photo has a null message until gotUrl fills it in.
	                if (message.contentType != null &&
	                    message.contentType.equals("image") &&
	                    message.message != null) {
	
	                    Intent intent = new Intent(ValvobexChatActivity.this, ValvobexPhotoActivity.class);
	                    intent.putExtra("url", message.message);
	                    startActivity(intent);
	                }
                }
			}
		});
		
		editText = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexChatEditText"));
		findViewById(ValvobexResources.getResourceId("id/valvobexChatSend")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Text messages carry a null content type, and the field is cleared right away,
				// before the send finishes.
				onComposeResult(editText.getText().toString(), null);
				editText.setText("");
			}
		});

		updateData();
		
        keyboardHelper = new ValvobexKeyboardHelper(this, editText, this);
        keyboardHelper.init();
	}

    /**
     * Rejects signed-out or anonymous users with a sign-in prompt, and drops null or empty text
     * before anything is sent. On success the message is echoed locally only in a normal chat. Its
     * time subtracts timeDiff from the device clock, so with a 2000 ms offset the stamp is two
     * seconds earlier than local time.
     */
    protected void onComposeResult(final String message, final String contentType) {
        if (ValvobexPreferences.instance.user == null ||
            ValvobexPreferences.instance.user.isAnonymous()) {
            ValvobexDisplayUtils.displaySignInDialog(this, getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_message")));
            return;
        }

        if (message == null || message.equals("")) {
            return;
        }

        ValvobexUserIdentifier aUser = getRecipientIdentifier();

        new ValvobexProtocolWrapper(new ValvobexEventListener() {
            @Override
            public void onDone() {
                // The callback touches the adapter and may show a dialog, so the work is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isSystem) {
                            ValvobexMessage messageObj = new ValvobexMessage();
                            messageObj.senderIdentifier = new ValvobexUserIdentifier(ValvobexPreferences.instance.user);
                            messageObj.message = message;
                            messageObj.contentType = contentType;
                            messageObj.time = new Date(System.currentTimeMillis() - ValvobexPreferences.instance.timeDiff);
                            ValvobexInboxController.instance.addSentMessage(chat, messageObj);
                            adapter.notifyDataSetChanged();
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ValvobexChatActivity.this);
                            builder.setMessage("Message successfully sent").setPositiveButton("OK", null).show();
                        }
                    }
                });
            }
        }).sendMessage(aUser, message, 0, 0, contentType);
    }

    /**
     * System chats are addressed to the reserved "_OWNER" user of this app's appId; other chats go
     * to an identifier built from the chat partner.
     */
    private ValvobexUserIdentifier getRecipientIdentifier() {
        ValvobexUserIdentifier aUser = null;
        if (isSystem) {
            aUser = new ValvobexUserIdentifier();
            aUser.appId = ValvobexPreferences.appId;
            aUser.userId = "_OWNER";
        }
        else {
            aUser = new ValvobexUserIdentifier(user);
        }

        return aUser;
    }

	@Override
	protected void onStart() {
		super.onStart();
        valvobexAgent.registerMessageObserver(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        ValvobexStickerController.unregisterObserver(this);
		ValvobexInboxController.unregisterObserver(this);
	}

	/**
	 * Null or empty batches are ignored. The first message in the batch sent by this chat's
	 * partner, if any, is recorded as viewed. The list is then refreshed for every non-empty
	 * batch, including batches from other senders.
	 */
	public void gotNewMessages(final List<ValvobexMessage> messages) {
        if (messages == null || messages.size() == 0) {
            return;
        }

        ValvobexMessage lastMessage = null;

        for (ValvobexMessage valvobexMessage : messages) {
            if (user.isEqualsTo(valvobexMessage.senderIdentifier)) {
                lastMessage = valvobexMessage;
                break;
            }
        }

        if (lastMessage != null) {
            ValvobexPreferences.instance.userInfo.setChatViewed(lastMessage);
        }

		updateList(true);
	}
	
	public boolean isInChatWithUser(String appId, String userId) {
		if (user.isEqualsTo(appId, userId)) {
			return true;
		}
		return false;
	}

	/**
	 * Pages in two steps. While the adapter shows fewer rows than chat.messages holds, it only
	 * reveals another page locally. Once all cached messages are shown, it asks the server for
	 * older ones starting at offset chat.messages.size(); for example, the offset is 40 when 40
	 * are cached.
	 */
	public void getEarlierMessages() {
        if (adapter.getCount() < chat.messages.size()) {
            adapter.increasePagesShown();
            updateList(true);
        }
        else {
            ValvobexDisplayUtils.setProgressBar(this, true);

            new ValvobexProtocolWrapper(new ValvobexEventListener() {
                public void gotChat(final ValvobexChat aChat) {
                    // The adapter's rows change with chat.messages, so both change on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (aChat.messages.size() > 0) {
                                // Fetched messages are appended to the cached list and saved; a
                                // reply with none only hides the progress bar without reloading
                                // rows.
                                chat.messages.addAll(aChat.messages);
                                ValvobexInboxController.instance.saveChat(chat);
                                adapter.increasePagesShown();
                            }
                            updateList(aChat.messages.size() > 0);
                        }
                    });
                }
            }).getChat(user, chat.messages.size());
        }
	}
	
	private void updateData() {
        ValvobexDisplayUtils.setProgressBar(this, true);

        // Clearing the adapter first keeps stale rows from showing while the chat loads.
        adapter.setMessages(null);
		adapter.notifyDataSetChanged();

        chat = ValvobexInboxController.instance.getChatForUser(new ValvobexUserIdentifier(user));

        // A cached chat is used only when it is flagged updated; otherwise the chat is fetched
        // from offset 0 and stored in the inbox controller before it is shown.
        if (chat != null && chat.updated) {
            handleNewChat();
        }
        else {
            new ValvobexProtocolWrapper(new ValvobexEventListener() {
                 public void gotChat(ValvobexChat aChat) {
                    ValvobexInboxController.instance.updateChat(aChat);
                     chat = aChat;
                     handleNewChat();
                 }
            }).getChat(user, 0);
        }
	}

    /**
     * Marks the chat viewed and takes isSystem from it before the adapter gets the list, so sends
     * made after loading use the right recipient.
     */
    private void handleNewChat() {
        ValvobexPreferences.instance.userInfo.setChatViewed(chat);
        isSystem = chat.isSystem;

        runOnUiThread(new Runnable() {
            public void run() {
                adapter.setMessages(chat.messages);
                updateList(true);
            }
        });
    }

    /**
     * Always hides the progress bar, even when listChanged is false; posting to the UI thread lets
     * server callbacks call this directly.
     */
    protected void updateList(final boolean listChanged) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (listChanged) {
					adapter.notifyDataSetChanged();
				}
				ValvobexDisplayUtils.setProgressBar(ValvobexChatActivity.this, false);
			}
		});
	}

	public void gotNewChats() {
		updateList(true);
	}

    @Override
    public void onBackPressed() {
        // While the special keyboard is open, back is consumed and the activity stays.
        if (keyboardHelper.isSpecialKeyboardOpen()) {
            return;
        }
        else if (editText.getText().toString().equals("")) {
            super.onBackPressed();
        }
        else {
            // Leaving with unsent text asks for confirmation; only the positive button runs the
            // superclass back handling, so cancel keeps the draft.
            DialogInterface.OnClickListener alertClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            ValvobexChatActivity.super.onBackPressed();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            ValvobexDisplayUtils.displayYesNoDialog(this,
                    getString(ValvobexResources.getResourceId("string/valvobex_text_delete_message_title")),
                    getString(ValvobexResources.getResourceId("string/valvobex_text_delete_message_description")),
                    getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")),
                    getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")),
                    alertClick);
        }
    }

    public void onUpdateDone() {

    }

    /**
     * Stickers go out as their URL with content type "sticker", through the same sign-in check and
     * recipient choice as text.
     */
    public void stickerClicked(ValvobexSticker sticker) {
        onComposeResult(sticker.url, "sticker");
    }

    public void statusChanged() {
        // Reloads the sticker packs into the keyboard on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                keyboardHelper.setStickerPacks();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful photo-chooser result is handled; other request codes, such as the
        // profile screen's, are ignored.
        if (resultCode == RESULT_OK &&
            requestCode == VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE) {

            Bitmap imageBitmap = keyboardHelper.getPhotoFromIntent(this, data);
            if (imageBitmap == null) {
                return;
            }

            ValvobexUserIdentifier aUser = getRecipientIdentifier();

            // The full bitmap is encoded before scaleAndCrop replaces it, so imageString holds the
            // original and smallImageString the SMALL version, while the message keeps the small
            // bitmap.
            final String imageString = ValvobexImageUtils.imageToBase64(imageBitmap);
            imageBitmap = ValvobexImageUtils.scaleAndCrop(imageBitmap, ValvobexImageUtils.ResizeMode.SMALL);
            final String smallImageString = ValvobexImageUtils.imageToBase64(imageBitmap);
            final ValvobexMessage messageObj = new ValvobexMessage();
            messageObj.senderIdentifier = new ValvobexUserIdentifier(ValvobexPreferences.instance.user);
            messageObj.bitmap = imageBitmap;
            messageObj.contentType = "image";
            messageObj.time = new Date(System.currentTimeMillis() - ValvobexPreferences.instance.timeDiff);
            // The photo is added to the chat before upload so it shows at once, still without a
            // URL.
            ValvobexInboxController.instance.addSentMessage(chat, messageObj);
            adapter.notifyDataSetChanged();

            new ValvobexProtocolWrapper(new ValvobexEventListener() {
                public void gotUrl(String url) {
                    // The uploaded URL fills in the message already in the list, the chat is saved
                    // with it, and the row is redrawn.
                    messageObj.message = url;
                    ValvobexInboxController.instance.saveChat(chat);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).sendImageMessage(imageString, smallImageString, aUser);
        }
    }

}
