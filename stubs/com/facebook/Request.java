/*
 * Answers every request from the session's in-memory graph, looked up by the whole path as one
 * key, where the SDK sends an HTTP call to the Graph API; the HTTP method argument is ignored.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for com.facebook.Request of the Facebook Android SDK 3.x, with only the members this
 * project calls. No network: a request reads its answer from the graph its session holds, by
 * graph path, and delivers it on the main thread. A closed or missing session, or a path the
 * graph lacks, answers with an error and no graph object.
 */
public class Request
{
        public interface Callback
        {
                void onCompleted( Response response );
        }

        public interface GraphUserCallback
        {
                void onCompleted( GraphUser user, Response response );
        }

        public interface GraphUserListCallback
        {
                void onCompleted( List<GraphUser> users, Response response );
        }

        private final Session session;
        private final String graphPath;
        private Bundle parameters;
        private final Callback callback;

        /**
         * Only reads (GET) exist here, so the method is not kept.
         */
        public Request( Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback )
        {
                this.session = session;
                this.graphPath = graphPath.startsWith( "/" ) ? graphPath.substring( 1 ) : graphPath;
                this.parameters = parameters;
                this.callback = callback;
        }

        public static Request newMeRequest( Session session, final GraphUserCallback callback )
        {
                return new Request( session, "me", null, HttpMethod.GET, new Callback()
                {
                        public void onCompleted( Response response )
                        {
                                GraphObject me = response.getGraphObject();
                                callback.onCompleted( me == null ? null : new GraphUser( me.getInnerJSONObject() ), response );
                        }
                } );
        }

        public static Request newMyFriendsRequest( Session session, final GraphUserListCallback callback )
        {
                return new Request( session, "me/friends", null, HttpMethod.GET, new Callback()
                {
                        public void onCompleted( Response response )
                        {
                                List<GraphUser> users = null;
                                if( response.getGraphObject() != null )
                                {
                                        users = new ArrayList<GraphUser>();
                                        JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray( "data" );
                                        for( int i = 0; data != null && i < data.length(); i++ )
                                                users.add( new GraphUser( data.optJSONObject( i ) ) );
                                }
                                callback.onCompleted( users, response );
                        }
                } );
        }

        public static void executeBatchAsync( Request... requests )
        {
                // Runs each request on its own, where the SDK sends them together as one batched
                // call.
                for( Request request : requests )
                        request.executeAsync();
        }

        public void setParameters( Bundle parameters )
        {
                this.parameters = parameters;
        }

        public void executeAsync()
        {
                new Handler( Looper.getMainLooper() ).post( new Runnable()
                {
                        public void run()
                        {
                                Response response = answer();
                                if( callback != null )
                                        callback.onCompleted( response );
                        }
                } );
        }

        /**
         * Reads the node at graphPath. A node with a "data" list is paged by the "offset" and "limit"
         * parameters when they are given.
         */
        private Response answer()
        {
                if( session == null || !session.isOpened() )
                        return new Response( null, new FacebookException( "Session is not open" ) );

                JSONObject node = session.graph.optJSONObject( graphPath );
                if( node == null )
                        return new Response( null, new FacebookException( "Unknown path components: /" + graphPath ) );

                JSONArray data = node.optJSONArray( "data" );
                if( data != null && parameters != null && ( parameters.containsKey( "offset" ) || parameters.containsKey( "limit" ) ) )
                {
                        int offset = Integer.parseInt( parameters.getString( "offset", "0" ) );
                        int limit = Integer.parseInt( parameters.getString( "limit", String.valueOf( data.length() ) ) );
                        JSONArray page = new JSONArray();
                        for( int i = offset; i < data.length() && page.length() < limit; i++ )
                                page.put( data.opt( i ) );
                        try
                        {
                                node = new JSONObject().put( "data", page );
                        }
                        catch( JSONException e )
                        {
                                return new Response( null, new FacebookException( e.getMessage() ) );
                        }
                }

                return new Response( new GraphObject( node ), null );
        }
}
