package com.facebook;

/**
 * Stand-in for com.facebook.AccessTokenSource of the Facebook Android SDK 3.x. Only the type is
 * used: the project passes null where a source is asked for.
 */
public enum AccessTokenSource
{
}
