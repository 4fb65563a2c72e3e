/*
 * Feature activity base that can add a profile button to the title bar and keep its badge equal to
 * the inbox controller's count of new chats. The button appears only when the launching intent
 * carries showProfileButton set to true. Only in that case is this activity registered as an inbox
 * observer, and onDestroy removes it under the same condition. Inbox callbacks and
 * updateProfileBadge repaint the badge on the UI thread.
 */
package com.valvobex.features;

import android.view.View;
import android.widget.ImageView;

import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexInboxControllerObserver;
import com.valvobex.general.ValvobexResources;

import java.util.List;

public abstract class ValvobexProfileFeatureActivity extends ValvobexFeatureActivity implements ValvobexInboxControllerObserver
{
    private boolean showProfileButton;
    private ValvobexTitleBar myTitleBar;

    protected void setProfileButton(final ValvobexTitleBar titleBar)
    {
        // Read from the launching intent. false, which is also the result when the extra is
        // missing, leaves the button hidden and registers nothing.
        showProfileButton = getIntent().getBooleanExtra("showProfileButton", false);

        if(!showProfileButton)
            return;

        ValvobexInboxController.registerObserver(this);

        View profileBtn = titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton"));
        profileBtn.setVisibility(View.VISIBLE);
        profileBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Valvobex.openMyProfile(ValvobexProfileFeatureActivity.this);
            }
        });

        ImageView profileIcon = (ImageView)titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
        profileIcon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_person_icon"));

        // Fetches inbox data if the controller needs it, then shows the count held now. Later
        // changes arrive through gotNewChats.
        ValvobexInboxController.instance.getDataIfNecessary();
        int newChatsNumber = ValvobexInboxController.instance.getNewChatsNumber();

        titleBar.setBadge(newChatsNumber);
        // Kept for gotNewChats, which receives no title bar of its own.
        myTitleBar = titleBar;
    }

    protected void updateProfileBadge(final ValvobexTitleBar titleBar)
    {
        // Posted to the UI thread so this method can be called from any thread.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int newChatsNumber = ValvobexInboxController.instance.getNewChatsNumber();
                titleBar.setBadge(newChatsNumber);
            }
        });
    }

    @Override
    public void gotNewMessages(List<ValvobexMessage> valvobexMessages)
    {
    }

    @Override
    public void gotNewChats()
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Repaints through runOnUiThread so the title bar is only touched on the UI
                // thread.
                myTitleBar.setBadge(ValvobexInboxController.instance.getNewChatsNumber());
            }
        });
    }

    @Override
    public void onUpdateDone()
    {
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unregisters only when setProfileButton registered, so the two calls stay paired.
        if(showProfileButton)
            ValvobexInboxController.unregisterObserver(this);
    }
}
