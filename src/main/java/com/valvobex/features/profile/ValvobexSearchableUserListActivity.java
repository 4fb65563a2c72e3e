/*
 * Lets a user-list screen report whether a search is active and its query text.
 */
package com.valvobex.features.profile;

public interface ValvobexSearchableUserListActivity
{
	public boolean isSearching();
	
	public String getSearchString();
}
