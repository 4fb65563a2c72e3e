package com.valvobex.controller;

/**
 * Receives login events; see ValvobexController.notifyResetStartedObservers for when it fires.
 */
public interface ValvobexLoginObserver {
    
    /**
     * Called when the current user is being reset, before the new user data arrives
     */
    public void onResetStarted();
}
