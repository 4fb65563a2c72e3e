package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x: a user node with
 * the fields "id", "first_name" and "last_name".
 */
public class GraphUser extends GraphObject
{
        /**
         * The SDK's GraphUser is an interface, got through GraphObject.Factory.
         */
        public GraphUser( JSONObject json )
        {
                super( json );
        }

        public String getId()
        {
                return getInnerJSONObject().optString( "id", null );
        }

        public String getFirstName()
        {
                return getInnerJSONObject().optString( "first_name", null );
        }

        public String getLastName()
        {
                return getInnerJSONObject().optString( "last_name", null );
        }
}
