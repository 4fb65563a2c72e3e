package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services. The
 * stand-in maps in stubs/ are always there, so this answers as a device with the services
 * available.
 */
public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
