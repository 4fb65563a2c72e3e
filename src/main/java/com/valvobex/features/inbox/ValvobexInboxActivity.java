/*
 * Shows the inbox as a pull-to-refresh list of the chats held by the shared inbox controller. It
 * also handles a new-message button and a sign-in view for anonymous users. onCreate registers the
 * activity with both controllers and onDestroy unregisters it. The controller callbacks
 * gotNewChats, onUpdateDone and gotUserData push their view changes through runOnUiThread. Tapping
 * a row opens either a system-message screen or a chat screen, and leaving the screen clears the
 * new-message flag and saves preferences.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexInboxControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.ValvobexUnsignedView;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.pulltorefresh.PullToRefreshBase;
import com.valvobex.utils.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class ValvobexInboxActivity extends ValvobexFeatureActivity implements ValvobexInboxControllerObserver, ValvobexControllerObserver {
	
	private ValvobexInboxAdapter adapter;
	private PullToRefreshListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_inbox"));
		
		// Registering before getDataIfNecessary is called at the end of onCreate means results
		// arriving afterwards reach gotNewChats and onUpdateDone.
		ValvobexInboxController.registerObserver(this);
		ValvobexController.registerObserver(this);
		
		ValvobexEventLogger.instance.addFeatureViewedEvent("inbox");
		
		ValvobexTitleBar titleBar = initTitleBar("inbox", "Messages");
		
		ValvobexUnsignedView unsignedView = (ValvobexUnsignedView) findViewById(ValvobexResources.getResourceId("id/valvobexUnsigned"));
		unsignedView.setActivity(this);
		unsignedView.setConnectMessage(String.format(
				getString(ValvobexResources.getResourceId("string/valvobex_text_anonymous_message")),
				ValvobexPreferences.instance.applicationData.appName));
		// The view is made visible only for anonymous users; gotUserData hides it once the user is
		// no longer anonymous.
		if(ValvobexPreferences.instance.user.isAnonymous()) {
			unsignedView.setVisibility(View.VISIBLE);
		}
		
		listView = (PullToRefreshListView)findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new ValvobexInboxAdapter(this);
		// Decides the empty or filled layout from the adapter's count, which reads the
		// controller's chats directly.
		setNoMessagesView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are offset by one from the controller's chat list, so list row 1
				// maps to chat 0.
				ValvobexChat chat = ValvobexInboxController.instance.getChats().get(position - 1);
				// A system chat passes its first message to the next screen; any other chat passes
				// its user identifier.
				if(chat.isSystem){
					Intent intent = new Intent(ValvobexInboxActivity.this, ValvobexSystemMessageActivity.class);
					intent.putExtra("message", chat.messages.get(0));
					startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				} else {
					Intent intent = new Intent(ValvobexInboxActivity.this, ValvobexChatActivity.class);
					intent.putExtra("user", chat.userIdentifier);
					startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				}
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull asks for an immediate update; onUpdateDone then runs updateList, which
				// ends the refresh animation.
				valvobexAgent.updateNow();
			}
		});

		ImageView titleIcon = (ImageView)titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
		titleIcon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_new_message_icon"));
			
		View newMessageButton = findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton"));
		// Anonymous users get no new-message button until gotUserData reveals it.
		if(ValvobexPreferences.instance.user.isAnonymous()) {
			newMessageButton.setVisibility(View.GONE);
		}
		else {
			newMessageButton.setVisibility(View.VISIBLE);
		}
		newMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexInboxActivity.this, ValvobexSendToActivity.class);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);				
			}
		});
		
		ValvobexInboxController.instance.getDataIfNecessary();
		
		// The spinner stays up until the controller reports it has data; updateList only ever
		// hides it.
		if (!ValvobexInboxController.instance.getGotData()) {
			ValvobexDisplayUtils.setProgressBar(this, true);
		} else {
			ValvobexDisplayUtils.setProgressBar(this, false);
		}
	}
	
	/**
	 * With no chats, anonymous users also lose the arrow and second hint text, and the sign-in
	 * view's close control is disabled. Any chats switch back to the list layout.
	 */
	private void setNoMessagesView() {
		ValvobexUnsignedView unsignedView = 
			(ValvobexUnsignedView) findViewById(ValvobexResources.getResourceId("id/valvobexUnsigned"));
		
		if(adapter.getCount() == 0) {
			if(ValvobexPreferences.instance.user.isAnonymous()) {
				findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesArrow")).setVisibility(View.GONE);
				findViewById(ValvobexResources.getResourceId("id/scringoInboxNoMessagesText2")).setVisibility(View.GONE);
			}
			unsignedView.disableClose();
			
			findViewById(ValvobexResources.getResourceId("id/valvobexInboxHasMessagesLayout")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesLayout")).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(ValvobexResources.getResourceId("id/valvobexInboxHasMessagesLayout")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesLayout")).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexInboxController.unregisterObserver(this);
		ValvobexController.unregisterObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the inbox clears the new-message flag, persists preferences and has the
		// controller recount new chats.
		ValvobexPreferences.instance.userInfo.displayNewMessage = false;
		ValvobexPreferences.instance.write();
		ValvobexInboxController.instance.updateNewChatsNumber();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the list every time the screen comes back to the foreground.
		updateList();
	}
	
	@Override
	public void closeButtonClicked() {
	}

	@Override
	public void gotNewChats() {
		updateList();
	}

	private void updateList() {
		// Posted to the UI thread because controller callbacks call updateList. The refresh
		// animation is ended on every call, not only after a pull.
		runOnUiThread(new Runnable() {
			public void run() {
				listView.onRefreshComplete();
				adapter.notifyDataSetChanged();
				setNoMessagesView();
				if (ValvobexInboxController.instance.getGotData()) {
					ValvobexDisplayUtils.setProgressBar(ValvobexInboxActivity.this, false);
				}
			}
		});
	}

	@Override
	public void gotNewMessages(List<ValvobexMessage> messages) {
		
	}

	@Override
	public void gotApplicationData() {
		
	}

	@Override
	public void gotUserData(boolean isConnect) {
		// Only reveals the signed-in views; nothing here hides them again.
		runOnUiThread(new Runnable() {
			public void run() {
				ValvobexUnsignedView unsignedView = (ValvobexUnsignedView) findViewById(ValvobexResources.getResourceId("id/valvobexUnsigned"));
				if(!ValvobexPreferences.instance.user.isAnonymous()) {
					findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesArrow")).setVisibility(View.VISIBLE);
					findViewById(ValvobexResources.getResourceId("id/scringoInboxNoMessagesText2")).setVisibility(View.VISIBLE);
					unsignedView.setVisibility(View.GONE);
					
					View newMessageButton = findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton"));
					newMessageButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void userCreated() {

	}

	@Override
	public void userScoreCoinsUpdated() {
		
	}

	@Override
	public void onUpdateDone() {
		updateList();
	}

}
