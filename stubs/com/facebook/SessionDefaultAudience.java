package com.facebook;

/**
 * Stand-in for com.facebook.SessionDefaultAudience of the Facebook Android SDK 3.x: who sees what
 * the app posts, with only the value this project uses.
 */
public enum SessionDefaultAudience
{
        FRIENDS
}
