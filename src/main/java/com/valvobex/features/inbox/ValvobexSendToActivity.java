/*
 * Shows a list of people to message, filled and refreshed from ValvobexFriendsController. onCreate
 * registers this screen as the controller's observer and wires the list and search box. It then
 * asks the controller for friends and nearby users and shows a progress bar. gotFollowers,
 * gotNearby and the search box each call updateList, which redraws the list and hides the bar. The
 * adapter pulls its rows straight from the controller and reads hasSearch and searchEdit from
 * here. onDestroy unregisters the observer.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.feedback.ValvobexFeedbackActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * Screen for picking who to message. Rows come from ValvobexSendToAdapter, which reads hasSearch
 * and searchEdit directly, so both stay public.
 */
public class ValvobexSendToActivity extends ValvobexFeatureActivity implements ValvobexFriendsControllerObserver {

    private ValvobexSendToAdapter adapter;
    public EditText searchEdit;
    public boolean hasSearch;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ValvobexResources.getResourceId("layout/valvobex_send_to"));
        ValvobexTitleBar titleBar = initTitleBar();
        titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_compose_title")));
        // Registered before the fetches below are started, so their results can reach this
        // screen's callbacks; onDestroy removes it again.
        ValvobexFriendsController.registerObserver(this);
        
        ListView listView = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexSendToList"));
        adapter = new ValvobexSendToAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row kind comes from the adapter's position mapping, so a click decides by
                // item.type rather than by raw position.
                ValvobexSendToAdapter.SendToItem item = (ValvobexSendToAdapter.SendToItem)adapter.getItem(position);
                
                if (item.type == ValvobexSendToAdapter.SendToType.MORE_FRIENDS) {
                    // The flag stays set for the life of the adapter, so the next getCount sizes
                    // the friends section to every friend instead of four plus a 'more' row.
                    adapter.setMoreFriends(true);
                    updateList();
                } else if (item.type == ValvobexSendToAdapter.SendToType.MORE_NEARBY) {
                    adapter.setMoreNearby(true);
                    updateList();
                } else if (item.type == ValvobexSendToAdapter.SendToType.TALK_TO_US) {
                    Intent intent = new Intent(ValvobexSendToActivity.this, ValvobexFeedbackActivity.class);
                    startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
                } else if (item.type == ValvobexSendToAdapter.SendToType.USER) {
                    Intent intent = new Intent(ValvobexSendToActivity.this, ValvobexChatActivity.class);
                    // The chat screen receives the picked user wrapped as a ValvobexUserIdentifier
                    // under the 'user' extra.
                    intent.putExtra("user", new ValvobexUserIdentifier(item.user));
                    startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
                }
            }
        });
        
        searchEdit = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexSendToSearch"));
        searchEdit.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text switches the adapter back to the sectioned view, and any other text
                // makes it filter by name prefix. hasSearch must be set before updateList, because
                // getCount and getItem branch on it.
                if (searchEdit.getText().length() == 0) {
                    hasSearch = false;
                } else {
                    hasSearch = true;
                }
                updateList();
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void afterTextChanged(Editable s) {
            }
        });
        
        // Starts both fetches; their results come back through gotFollowers and gotNearby.
        ValvobexFriendsController.instance.getAllFriends();
        ValvobexFriendsController.instance.getNearByUsers(this);
        
        // Stays visible until the first updateList call hides it.
        ValvobexDisplayUtils.setProgressBar(this, true);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        ValvobexFriendsController.unregisterObserver(this);
    }
    
    //
    // ValvobexFriendsControllerObserver
    //
    
    @Override
    public void gotUnfollowedFriends() {
    }

    @Override
    public void gotFollowers() {
        updateList();
    }

    @Override
    public void gotNearby() {
        updateList();
    }
    
    private void updateList() {
        // Posted to the UI thread so callbacks and listeners can all call it. notifyDataSetChanged
        // makes the list call getCount again, which rebuilds the adapter's section sizes or search
        // results.
        runOnUiThread(new Runnable() {

            public void run() {
                adapter.notifyDataSetChanged();
                ValvobexDisplayUtils.setProgressBar(ValvobexSendToActivity.this, false);
            }
            
        });
    }

}
