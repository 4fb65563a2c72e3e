/*
 * Callback interface with one notification for opening and one for closing.
 */
package com.valvobex.swipe;

public interface ValvobexSwipeHelperListener 
{
	public void onOpened();
	public void onClosed();
}
