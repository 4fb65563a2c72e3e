package com.valvobex.controller;

/**
 * Receives suggestion events; see ValvobexSuggestionsController.notifySuggestionsObservers for when it fires.
 */
public interface ValvobexSuggestionsControllerObserver {
    
    /**
     * Called when the list of suggested users arrived
     */
    public void gotSuggestions();
}
