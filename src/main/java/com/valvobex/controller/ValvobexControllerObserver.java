package com.valvobex.controller;

/**
 * Receives controller events; see ValvobexController's notify methods for when each fires.
 */
public interface ValvobexControllerObserver {
    
    public void gotApplicationData();
    
    public void gotUserData(boolean isConnect);
    
    public void closeButtonClicked();
    
    public void userCreated();
    
    public void userScoreCoinsUpdated();
}
