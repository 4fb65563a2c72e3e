package com.valvobex.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class ValvobexGCMBroadcastReceiver extends GCMBroadcastReceiver {

  /**
   * Must name ValvobexGCMIntentService exactly; the GCM receiver starts the service named here.
   */
  protected String getGCMIntentServiceClassName(Context context) {
    return "com.valvobex.push.ValvobexGCMIntentService";
  }
}
