package com.valvobex.service;

/**
 * Asked by ValvobexService before it reports a new message, so an open chat is not notified again.
 */
public interface ValvobexMessagesObserver {

  /**
   * Answers whether a chat with this user is open right now.
   */
  public boolean isInChatWithUser(String appId, String userId);
}
