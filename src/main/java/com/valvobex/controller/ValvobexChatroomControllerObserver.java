package com.valvobex.controller;

import com.valvobex.api.ValvobexTopic;

/**
 * Receives chat room events; see ValvobexChatroomController's notify methods for when each fires.
 */
public interface ValvobexChatroomControllerObserver {
    
    /**
     * Called when the list of topics or the number of new topics changed
     */
    public void gotNewTopics();
    
    /**
     * Called when a single topic was updated
     */
    public void gotTopicUpdate(ValvobexTopic topic);
}
