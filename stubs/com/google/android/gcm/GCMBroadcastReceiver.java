package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver of the GCM client library: hands each
 * REGISTRATION or RECEIVE broadcast on to the app's GCMBaseIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Holds no wake lock while the service starts, unlike the library.
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    /**
     * The service that handles the broadcasts; by default the package's GCMIntentService.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
