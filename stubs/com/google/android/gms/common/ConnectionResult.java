package com.google.android.gms.common;

/**
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, with only
 * the status this project reads.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
