/*
 * Feed entry that extends ValvobexMessage with reply, resend, like and topic fields plus
 * description texts, kept serializable with its own serialVersionUID.
 */
package com.valvobex.api;

import java.io.Serializable;
import java.util.List;

public class ValvobexFeedMessage extends ValvobexMessage implements Serializable {
	private static final long serialVersionUID = -8023663619144828002L;

	public enum MessageType{
		NONE,
		FOLLOWING,
		JOINED,
		COMMENTED,
	}

	public ValvobexUser replyToUser;
	public List<ValvobexUser> resenders = null;
	
	public int originalId;
	public int resendId;
	public int replyTo;
	public int resends;
	public int numLikes;
	public int topicId;
	public String topicTitle;
	public String actionVerb;
	public String actionId;
	public String descText;
	public String descSubText;
	public String descImageUrl;
	
	
	/**
	 * replyToUser and resenders both start null, so readers must handle null for each.
	 */
	public ValvobexFeedMessage(){
		this.replyToUser = null;
		this.resenders = null;
	}
}
