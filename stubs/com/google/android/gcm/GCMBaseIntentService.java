package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for com.google.android.gcm.GCMBaseIntentService of the GCM client library: on its
 * worker thread it stores a registration id from a REGISTRATION intent and calls onRegistered
 * (onError when the intent holds no id), and passes a RECEIVE intent to onMessage. This
 * stand-in never unregisters, so onUnregistered is only declared for subclasses.
 */
public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Deleted-message notices, which the library passes to onDeletedMessages, reach onMessage
        // here.
        if (GCMRegistrar.INTENT_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (GCMRegistrar.INTENT_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else {
                // Every failure goes straight to onError; the library first retries
                // SERVICE_NOT_AVAILABLE.
                onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
            }
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
