package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client library, with only the
 * members this project calls. No push service is reached: register makes a local registration
 * id and broadcasts it to the app as the service's REGISTRATION answer would come, so the app's
 * GCMBroadcastReceiver hands it to its GCMBaseIntentService, which stores it and calls
 * onRegistered.
 */
public final class GCMRegistrar {
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /**
     * The stored registration id, or "" when the device is not registered yet.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * The id is URL-safe, as the app sends it in a query string unencoded.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        Intent intent = new Intent(INTENT_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        // The library asks the GCM service for an id; here a random id is broadcast straight back.
        // The sender ids are only checked for being present and are sent nowhere.
        intent.putExtra(EXTRA_REGISTRATION_ID, "local-" + UUID.randomUUID());
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
