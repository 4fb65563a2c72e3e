/*
 * Builds the suggested-users list for the current user when that user is not anonymous: the
 * server's users in their order, then Facebook and Twitter app users not already present. A server
 * reply replaces the list, and observers registered on the single shared instance are told after
 * each merge.
 */
package com.valvobex.controller;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.twitter.ValvobexTwitterAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValvobexSuggestionsController {

    public static ValvobexSuggestionsController instance = new ValvobexSuggestionsController();

    private List<ValvobexSuggestionsControllerObserver> controllerObservers = new ArrayList<ValvobexSuggestionsControllerObserver>();

    public static void registerObserver(ValvobexSuggestionsControllerObserver observer)
    {
        instance.controllerObservers.add(observer);
    }

    public static void unregisterObserver(ValvobexSuggestionsControllerObserver observer)
    {
        instance.controllerObservers.remove(observer);
    }

    public static void notifySuggestionsObservers()
    {
        for (ValvobexSuggestionsControllerObserver observer : instance.controllerObservers) {
            observer.gotSuggestions();
        }
    }

    /**
     * Public and replaced wholesale by each server reply, so a reference read before a reply keeps
     * pointing at the previous list.
     */
    public List<ValvobexUser> users;

    public ValvobexSuggestionsController() {
        users = new ArrayList<ValvobexUser>();
    }

    public void doGetSuggestions(boolean force) {
        // With no user or an anonymous one, no request is made and observers get no callback.
        if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
            return;
        }

        ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {

            @Override
            public void gotUsers(List<ValvobexUser> aUsers) {
                synchronized (users) {
                    // The set matches users through ValvobexUser's equals and hashCode. Server
                    // users keep their order, and social users are only appended.
                    Set<ValvobexUser> userSet = new HashSet<ValvobexUser>(aUsers);

                    // The server's own list object becomes the held list, and the social users are
                    // appended to it.
                    users = aUsers;

                    // For example, server [A, B], Facebook [B, C] and Twitter [C, D] give [A, B,
                    // C, D].
                    for (ValvobexUser valvobexUser : ValvobexFacebookAgent.instance.getAppUsers()) {
                        if (!userSet.contains(valvobexUser)) {
                            userSet.add(valvobexUser);
                            users.add(valvobexUser);
                        }
                    }

                    for (ValvobexUser valvobexUser : ValvobexTwitterAgent.instance.appUsers) {
                        if (!userSet.contains(valvobexUser)) {
                            userSet.add(valvobexUser);
                            users.add(valvobexUser);
                        }
                    }
                }

                // Called once per reply, after the lock is released.
                notifySuggestionsObservers();
            }
        });

        // force is passed on to the protocol wrapper unchanged; the result arrives through
        // gotUsers above.
        protocolWrapper.getSuggestions(force);
    }

}
