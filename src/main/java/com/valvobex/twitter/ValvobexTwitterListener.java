package com.valvobex.twitter;

import java.util.List;

/**
 * Receives one page of the user's Twitter friend ids.
 */
public interface ValvobexTwitterListener
{
	/**
	 * @param cursor the cursor of the next page, 0 after the last page
	 * @param friendIds the ids on this page
	 */
	void gotFriends(int cursor, List<Long> friendIds);
}
