package com.valvobex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.profile.ValvobexSignUpListener;

import java.util.List;

/**
 * Front for ValvobexFacebookAgentInternal. Nearly every method first checks
 * ValvobexFacebookLibraryChecker.isValid(). When it fails, the method returns quietly, or returns
 * false where a boolean is expected. The internal agent is then never reached, and any listener
 * passed in is never called.
 */
public class ValvobexFacebookAgent {

    public static ValvobexFacebookAgent instance = new ValvobexFacebookAgent();

    /**
     * Private, so the static instance is the only one.
     */
    private ValvobexFacebookAgent() {
    }

    /**
     * Check if Facebook agent is enabled
     * @return true if the Facebook library is available and the internal
     * agent reports Facebook as enabled.
     */
    public static boolean isEnabled()
    {
        if(!ValvobexFacebookLibraryChecker.isValid()) {
            return false;
        }
        return ValvobexFacebookAgentInternal.isEnabled();
    }

    /**
     * Connect user to Facebook and sign up user into Valvobex.
     * @param activity An activity.
     * @param listener Listener with a callbacks.
     */
    public void connectAndSignUp(Activity activity, ValvobexSignUpListener listener) {
        if(!ValvobexFacebookLibraryChecker.isValid()) {
            return;
        }
        ValvobexFacebookAgentInternal.instance.connectAndSignUp(activity, listener);
    }

    /**
     * Connect to Facebook and login user.
     * @param activity An activity.
     * @param listener Listener with a callbacks.
     */
    public void connectAndLogin(Activity activity, ValvobexSignUpListener listener) {
        if(!ValvobexFacebookLibraryChecker.isValid()) {
            return;
        }
        ValvobexFacebookAgentInternal.instance.connectAndLogin(activity, listener);
    }

    /**
     * Connect user socially to Facebook.
     * @param activity An activity.
     * @param replaceUserData Whether to replace user data in Valvobex.
     * @param listener Listener with a callbacks.
     */
    public void connectAndConnectSocial(Activity activity, boolean replaceUserData, ValvobexSignUpListener listener) {
        if(!ValvobexFacebookLibraryChecker.isValid()) {
            return;
        }
        ValvobexFacebookAgentInternal.instance.connectAndConnectSocial(activity, replaceUserData, listener);
    }

    /**
     * Authenticate user with Facebook.
     * @return false if the Facebook library is unavailable, otherwise the
     * result of the internal agent.
     */
    public boolean authenticate() {
        // The false here is indistinguishable from a failed authentication by the internal agent.
        if (!ValvobexFacebookLibraryChecker.isValid())
            return false;
        return ValvobexFacebookAgentInternal.instance.authenticate();
    }

    /**
     * Get Facebook app friends.
     * @param listener Listener with a callbacks.
     */
    public void getAppFriends(ValvobexEventListener listener) {
        if (!ValvobexFacebookLibraryChecker.isValid())
            return;
        ValvobexFacebookAgentInternal.instance.getAppFriends(listener);
    }

    /**
     * Post user message and link.
     * @param context Context.
     * @param text User message.
     * @param url Link to post.
     */
    public void post(Context context, String text, String url) {
        if(!ValvobexFacebookLibraryChecker.isValid()) {
            return;
        }
        ValvobexFacebookAgentInternal.instance.post(context, text, url);
    }

    /**
     * Get all Facebook friends.
     * @param listener Listener with a callbacks.
     */
    public void getFriends(ValvobexEventListener listener) {
        if (!ValvobexFacebookLibraryChecker.isValid())
            return;
        ValvobexFacebookAgentInternal.instance.getFriends(listener);
    }

    /**
     * Sign out user from Facebook.
     */
    public void signOut() {
        if (!ValvobexFacebookLibraryChecker.isValid())
            return;
        ValvobexFacebookAgentInternal.instance.signOut();
    }

    /**
     * Invite via Facebook.
     * @param context Context
     * @param id Facebook id.
     */
    public void invite(Context context, long id) {
        if (!ValvobexFacebookLibraryChecker.isValid())
            return;
        ValvobexFacebookAgentInternal.instance.invite(context, id);
    }

    /**
     * Show Facebook share dialog
     * @param activity An activity
     */
    public void share(Activity activity) {
        if (!ValvobexFacebookLibraryChecker.isValid())
            return;
        ValvobexFacebookAgentInternal.instance.share(activity);
    }

    /**
     * Get user's Facebook id.
     * @return User Facebook id from the internal agent.
     */
    public Long getId() {
        // Unlike most methods here, this goes straight to the internal agent without the library
        // check.
        return ValvobexFacebookAgentInternal.instance.getId();
    }

    /**
     * Forward an activity result to the Facebook agent.
     * @param activity An activity.
     * @param requestCode The request code supplied to startActivityForResult().
     * @param resultCode The result code returned by the child activity.
     * @param data An Intent with result data.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        // When the library check fails, the result is dropped here and never reaches the internal
        // agent.
        if (!ValvobexFacebookLibraryChecker.isValid())
            return;
        ValvobexFacebookAgentInternal.instance.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Hands the given auth token to the internal agent, but only when the library check passes.
     */
    public void perform2to3Migration(Context context, String facebookAuthToken) {
        if(!ValvobexFacebookLibraryChecker.isValid()) {
            return;
        }
        ValvobexFacebookAgentInternal.instance.perform2to3Migration(context, facebookAuthToken);
    }

    public void openActiveSessionFromCache(Context context) {
        if(!ValvobexFacebookLibraryChecker.isValid()) {
            return;
        }
        ValvobexFacebookAgentInternal.instance.openActiveSessionFromCache(context);
    }

    /**
     * Get app users.
     * @return Cached list of app users.
     */
    public List<ValvobexUser> getAppUsers() {
        // Returns the internal agent's appUsers field itself, with no library check, so a change
        // made through either side is seen by the other.
        return ValvobexFacebookAgentInternal.instance.appUsers;
    }
}
