package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x, with only the members this
 * project calls. No sign-in service stands behind it: a login never succeeds, so a session opens
 * only when a test opens one itself (openActiveSession) or a caller opens one with an access
 * token it already holds. Requests answer from the graph data the open session holds.
 */
public class Session
{
        /**
         * Receives every change of a session's state.
         */
        public interface StatusCallback
        {
                void call( Session session, SessionState state, Exception exception );
        }

        /**
         * Builds a session for a given application id.
         */
        public static class Builder
        {
                private final Context context;
                private String applicationId;

                public Builder( Context context )
                {
                        this.context = context;
                }

                public Builder setApplicationId( String applicationId )
                {
                        this.applicationId = applicationId;
                        return this;
                }

                public Session build()
                {
                        Session session = new Session( context );
                        if( applicationId != null )
                                session.applicationId = applicationId;
                        return session;
                }
        }

        /**
         * What a read login asks for, and the callback that hears how it ended.
         */
        public static class OpenRequest
        {
                private SessionDefaultAudience defaultAudience;
                private List<String> permissions;
                private SessionLoginBehavior loginBehavior;
                private StatusCallback callback;
                private final Activity activity;

                public OpenRequest( Activity activity )
                {
                        this.activity = activity;
                }

                public OpenRequest setDefaultAudience( SessionDefaultAudience defaultAudience )
                {
                        this.defaultAudience = defaultAudience;
                        return this;
                }

                public OpenRequest setPermissions( List<String> permissions )
                {
                        this.permissions = permissions;
                        return this;
                }

                public OpenRequest setLoginBehavior( SessionLoginBehavior loginBehavior )
                {
                        this.loginBehavior = loginBehavior;
                        return this;
                }

                public OpenRequest setCallback( StatusCallback callback )
                {
                        this.callback = callback;
                        return this;
                }
        }

        private static Session activeSession;

        private String applicationId;
        private SessionState state = SessionState.CREATED;
        /**
         * The signed-in user's graph, keyed by graph path without the leading slash: for example
         * {"me": {...}, "me/friends": {"data": [...]}, "fql": {"data": [...]}}. Requests read it.
         */
        JSONObject graph = new JSONObject();

        /**
         * Takes the application id from the manifest meta-data com.facebook.sdk.ApplicationId, if
         * there is one.
         */
        public Session( Context context )
        {
                // A missing application id stays null here, whereas the SDK's Session fails
                // validation and throws when no id can be found.
                try
                {
                        Bundle metaData = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA ).metaData;
                        if( metaData != null )
                                applicationId = metaData.getString( "com.facebook.sdk.ApplicationId" );
                }
                catch( PackageManager.NameNotFoundException e )
                {
                        applicationId = null;
                }
        }

        /**
         * The test's own way to sign in: makes a new session holding the given graph, opens it with a
         * fresh token and makes it the active session.
         */
        public static Session openActiveSession( Context context, JSONObject graph )
        {
                Session session = new Session( context );
                session.graph = graph;
                session.open( AccessToken.createFromExistingAccessToken( UUID.randomUUID().toString(), null, null, null, null ), null );
                setActiveSession( session );
                return session;
        }

        public static Session getActiveSession()
        {
                return activeSession;
        }

        public static void setActiveSession( Session session )
        {
                activeSession = session;
        }

        /**
         * This stand-in keeps no token cache on the device, so only an active session that is
         * already open can be had; otherwise null.
         */
        public static Session openActiveSessionFromCache( Context context )
        {
                if( activeSession != null && activeSession.isOpened() )
                        return activeSession;
                return null;
        }

        public SessionState getState()
        {
                return state;
        }

        public boolean isOpened()
        {
                return state == SessionState.OPENED;
        }

        public boolean isClosed()
        {
                return state.isClosed();
        }

        /**
         * No sign-in service answers here, so the login fails: the session becomes
         * CLOSED_LOGIN_FAILED and the request's callback hears so on the activity's UI thread, where a
         * real login result would arrive.
         */
        public void openForRead( final OpenRequest request )
        {
                // This overwrites whatever state the session had, whereas the SDK's Session throws
                // UnsupportedOperationException when openForRead is called on a session that is
                // already opened or closed.
                state = SessionState.CLOSED_LOGIN_FAILED;
                if( request.callback == null )
                        return;

                final FacebookException error = new FacebookException( "No Facebook sign-in service is available: " + request.loginBehavior + " login for app " + applicationId + " (audience " + request.defaultAudience + ", permissions " + request.permissions + ") failed" );
                request.activity.runOnUiThread( new Runnable()
                {
                        public void run()
                        {
                                request.callback.call( Session.this, SessionState.CLOSED_LOGIN_FAILED, error );
                        }
                } );
        }

        /**
         * Opens with a token the caller already holds. A missing, empty or expired token fails.
         */
        public void open( AccessToken token, StatusCallback callback )
        {
                // As in openForRead, the state is set whatever it was before, whereas the SDK's
                // open throws on a session already opened or closed.
                state = token != null && token.isValid() ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
                // The callback runs at once on the caller's thread and is not kept, whereas the
                // SDK posts state changes through a handler and keeps calling the callback on
                // later changes.
                if( callback != null )
                        callback.call( this, state, state == SessionState.OPENED ? null : new FacebookException( "Access token is missing or expired" ) );
        }

        /**
         * Closes the session and forgets the graph it held.
         */
        public void closeAndClearTokenInformation()
        {
                graph = new JSONObject();
                // No status callback hears of this close, unlike in the SDK, where the session's
                // callbacks are told of the change to CLOSED.
                state = SessionState.CLOSED;
        }

        /**
         * This stand-in never starts a login activity, so no activity result belongs to it.
         */
        public boolean onActivityResult( Activity activity, int requestCode, int resultCode, Intent data )
        {
                return false;
        }
}
