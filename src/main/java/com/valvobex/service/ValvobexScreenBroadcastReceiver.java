/*
 * Adapts the system screen on/off broadcasts into one boolean callback.
 */
package com.valvobex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for ACTION_SCREEN_ON and ACTION_SCREEN_OFF; reports each change to its listener.
 */
public class ValvobexScreenBroadcastReceiver extends BroadcastReceiver {

  /**
   * onReceive never checks this for null, so the constructor needs a non-null listener.
   */
  private ValvobexScreenListener listener;

  public ValvobexScreenBroadcastReceiver(ValvobexScreenListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Any other action that reaches this receiver is ignored.
    if (Intent.ACTION_SCREEN_ON.equals(action)) {
      listener.onScreenChanged(true);
    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
      listener.onScreenChanged(false);
    }
  }
}
