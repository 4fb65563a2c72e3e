package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for com.facebook.model.GraphObject of the Facebook Android SDK 3.x: a graph node read
 * from the JSON that the stand-in session holds.
 */
public class GraphObject
{
        private final JSONObject json;

        /**
         * The SDK's GraphObject is an interface made through GraphObject.Factory, not constructed.
         */
        public GraphObject( JSONObject json )
        {
                this.json = json;
        }

        public JSONObject getInnerJSONObject()
        {
                return json;
        }

        /**
         * The raw JSON value: a String, a JSONObject, a JSONArray or a number; null when absent.
         */
        public Object getProperty( String propertyName )
        {
                return json.opt( propertyName );
        }
}
