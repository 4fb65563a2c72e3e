package com.valvobex.api;

import com.valvobex.ValvobexLikeButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Like data for one object. ValvobexLikeButton reads numLikes from it when the count arrives.
 */
public class ValvobexLikeObject {
	public String appId;
	public int objectId;
	public int numLikes;
	public boolean isLike = false;
	public int changeNumber = 0;
	public String calculatedImageUrl;
	/**
	 * Uses the like button's enum for the object type.
	 */
	public ValvobexLikeButton.ValvobexLikeObjectType type;
	public ValvobexTopic topic;
	public ValvobexFeedMessage feedMessage;
	public String description;
	public List<ValvobexUser> users = new ArrayList<ValvobexUser>();
	public String data;
	public Date time;
}
