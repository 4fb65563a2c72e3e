/*
 * Holds one leaderboard row: the rank, the score and the user.
 */
package com.valvobex.api;

/*
 * This is a wrapper to represent one leaderboard entry received from valvobex server
 */
public class ValvobexScore
{
	public int position;							// 1-based rank
	public float score;
	public ValvobexUser user;
}
