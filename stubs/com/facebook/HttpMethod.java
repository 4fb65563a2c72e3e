/*
 * Only GET exists; the SDK enum also has POST and DELETE.
 */
package com.facebook;

/**
 * Stand-in for com.facebook.HttpMethod of the Facebook Android SDK 3.x, with only the value this
 * project uses: the stand-in Request answers reads only.
 */
public enum HttpMethod
{
        GET
}
