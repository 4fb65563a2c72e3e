/*
 * Holds the sort time and like state shared by feed list entries.
 */
package com.valvobex.features.feed;

import java.util.Date;

public class ValvobexFeedItem {
	public Date time;
	public boolean localIsLike;
	public int numLikes;
}
