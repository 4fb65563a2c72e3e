package com.valvobex.api;

import android.graphics.Bitmap;

import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexUserRepository;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;

/*
 * This is a wrapper to represent a message received from valvobex server
 */
public class ValvobexMessage implements Serializable {
	/**
	 * Keep this value unchanged so that stored messages still deserialize.
	 */
	private static final long serialVersionUID = -2196412745798533839L;
	
	public String message; 							// body of the message 
	public int messageId; 							// internal message id at the Valvobex server
	public Date time; 								// the time when the message was sent
	public String contentType;						// external object content type
	public String externalLink;						// external object link
	public ValvobexUserIdentifier senderIdentifier;	// the user who sent the message
	public boolean isSystem; 						// true if the message was a system message
	public String extraData;
	public String messageName;
	public int messageType;
	/**
	 * Transient, so the bitmap is not serialized and is null after deserialization.
	 */
	public transient Bitmap bitmap;
	public ValvobexUserIdentifier otherUserIdentifier;
	
	public ValvobexMessage() 
	{
		isSystem = false;
		messageType = 0;
		extraData = null;
		messageName = null;
	}
	
	/**
	 * After restoring the fields, asks the user repository to fetch the sender and the other user.
	 * Deserializing a message therefore can start user lookups.
	 */
	private void readObject(ObjectInputStream o)
		     throws IOException, ClassNotFoundException {
	         o.defaultReadObject();
	         ValvobexUserRepository.instance.fetchUserIfNeeded(senderIdentifier);
	         ValvobexUserRepository.instance.fetchUserIfNeeded(otherUserIdentifier);
	 }
}
