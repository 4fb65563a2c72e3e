/*
 * Holds one ad slot of a topic: where it goes and its type.
 */
package com.valvobex.api;

/*
 * This is a wrapper to represent where an ad goes in a topic, received from valvobex server
 */
public class ValvobexAdPlacement
{
	public int position;
	public int type;								// 0 is a native app ad
}
