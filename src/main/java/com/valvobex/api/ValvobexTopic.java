package com.valvobex.api;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * This is a wrapper to represent a topic received from valvobex server
 */ 
public class ValvobexTopic implements Serializable {
	/**
	 * Keep this value and Comment's unchanged so that stored topics still deserialize.
	 */
	private static final long serialVersionUID = 6126122362588619752L;

	public static class Comment implements Serializable
	{
		private static final long serialVersionUID = 1995894200645606635L;
		public int id;
		public String text;
		public String contentType;
		public ValvobexUser user;
		public int nLikes;
		protected boolean removed;
		public boolean localIsLike;
		public Date time;
		public Bitmap bitmap;
	}
	
	public String text; 							// body of the message 
	public int id; 									// internal topic id at the Valvobex server
	public Date time; 								// the time when the topic was started
	public boolean removed;
	public boolean localIsLike;
	/**
	 * Starts at -1, while ValvobexLikeObject's changeNumber starts at 0.
	 */
	public int changeNumber = -1;
	public String contentType;
	public String photoUrl;
	public int nLikes;
	public int nComments;
	public String title;
	public ValvobexUser user;
	/**
	 * Starts empty, never null, for a new topic.
	 */
	public List<Comment> comments = new ArrayList<Comment>();
	public boolean hasNew;
	public ValvobexTopic()
	{
	}
}
