package com.valvobex.controller;

import java.util.List;

import com.valvobex.api.ValvobexMessage;

/**
 * Receives inbox events; see ValvobexInboxController's notify methods for when each fires.
 * Calls may arrive off the UI thread.
 */
public interface ValvobexInboxControllerObserver {
    
    /**
     * Called when the list of chats or the number of new chats changed
     */
    public void gotNewChats();
    
    /**
     * Called with the messages that just arrived
     */
    public void gotNewMessages(List<ValvobexMessage> messages);
    
    /**
     * Called when an inbox update finished
     */
    public void onUpdateDone();
}
