/*
 * Holds one conversation with another user, together with its messages. It is Serializable, so
 * whole chats can be stored and read back.
 */
package com.valvobex.api;

import com.valvobex.general.ValvobexUserIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * This is a wrapper to represent a chat with one other user received from valvobex server
 */
public class ValvobexChat implements Serializable {
	/**
	 * Keep this value unchanged so that stored chats still deserialize.
	 */
	private static final long serialVersionUID = 4471930286519082207L;

	/**
	 * Identifies the other participant only; the signed-in user is not stored in the chat.
	 */
	public ValvobexUserIdentifier userIdentifier;	// the other user of the chat
	public boolean isSystem;						// true for a chat with the app owner
	/**
	 * Newest first, so messages.get(0) is the latest. Never null.
	 */
	public List<ValvobexMessage> messages = new ArrayList<ValvobexMessage>();
	public boolean updated;							// true once the chat was fetched in full and saved
}
