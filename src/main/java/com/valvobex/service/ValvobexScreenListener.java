package com.valvobex.service;

/**
 * Told by ValvobexScreenBroadcastReceiver when the screen turns on or off.
 */
public interface ValvobexScreenListener {

  /**
   * @param screenOn true when the screen turned on, false when it turned off
   */
  public void onScreenChanged(boolean screenOn);
}
