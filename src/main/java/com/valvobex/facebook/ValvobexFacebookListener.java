package com.valvobex.facebook;

import java.util.List;

import com.valvobex.api.ValvobexSocialNetworkUser;

/**
 * Callbacks of the Facebook agent. Each call site overrides only the callbacks it needs; the others do nothing.
 */
public class ValvobexFacebookListener
{
        /**
         * Called when the Facebook session is open
         */
        public void onConnected()
        {
        }

        /**
         * Called when the session could not be opened or the user's details could not be fetched
         */
        public void onError()
        {
        }

        /**
         * Called with the signed-in user's details
         */
        public void onDetails( long userId, String firstName, String lastName, String gender, String hometownName, String pictureUrl )
        {
        }

        /**
         * Called with the user's Facebook friends
         */
        public void gotFriends( List<ValvobexSocialNetworkUser> friends )
        {
        }
}
