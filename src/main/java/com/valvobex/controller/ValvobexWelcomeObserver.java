package com.valvobex.controller;

/**
 * Receives the welcome event; see ValvobexController.notifyWelcomeObservers for when it fires.
 */
public interface ValvobexWelcomeObserver {
    
    /**
     * Called when the application data asks for a welcome to be shown to the user
     */
    public void onWelcome();
}
