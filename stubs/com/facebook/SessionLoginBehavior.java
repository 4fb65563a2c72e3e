package com.facebook;

/**
 * Stand-in for com.facebook.SessionLoginBehavior of the Facebook Android SDK 3.x: how a login is
 * attempted, with only the value this project uses.
 */
public enum SessionLoginBehavior
{
        SSO_WITH_FALLBACK
}
