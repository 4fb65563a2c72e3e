package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for com.facebook.Response of the Facebook Android SDK 3.x: the answer to a stand-in
 * Request, either a graph object or an error.
 */
public class Response
{
        private final GraphObject graphObject;
        private final FacebookException error;

        Response( GraphObject graphObject, FacebookException error )
        {
                this.graphObject = graphObject;
                this.error = error;
        }

        public GraphObject getGraphObject()
        {
                return graphObject;
        }

        /**
         * Gives a FacebookException here; the SDK's Response gives a FacebookRequestError.
         */
        public FacebookException getError()
        {
                return error;
        }
}
