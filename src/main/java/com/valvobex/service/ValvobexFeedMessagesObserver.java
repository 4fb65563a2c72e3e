/*
 * A single callback that gets both lists of one update in one call, so the implementer can apply
 * them together.
 */
package com.valvobex.service;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;

import java.util.List;

/**
 * Receives the feed messages and like objects that arrived with a service update.
 */
public interface ValvobexFeedMessagesObserver {

  public void onNewFeedMessages(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likes);
}
