/*
 * Connects Valvobex accounts to Facebook through the SDK's active Session, then uses it for
 * sign-up, login, social linking, friend lists, invites and feed posts. The three connectAnd
 * methods follow one path: connect opens or reuses the session, fetchUserInfo sends an async /me
 * request, parseMyDetails pulls out the fields, and the Facebook id is stored in lastSavedId
 * before being passed to ValvobexSignUpUtils. Friend lookups are async Graph or FQL requests whose
 * callbacks fill the public lists, and getAppFriends caches its server result against lastSavedId.
 * The hosting Activity has to forward onActivityResult so that a login started by connect can
 * finish. openActiveSessionFromCache and perform2to3Migration restore a session and refresh
 * lastSavedId without signing anyone up.
 */
package com.valvobex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.profile.ValvobexSignUpListener;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the Facebook session state for Valvobex, plus cached friend lists and the id
 * of the signed-in Facebook user. Every call works on the SDK's process-wide active Session rather
 * than on a session it owns.
 */
public class ValvobexFacebookAgentInternal
{
        /**
         * Valvobex accounts the server matched to the user's app-using Facebook friends.
         * getAppFriends replaces this list as a whole, and signOut empties it.
         */
        public List<ValvobexUser> appUsers = new ArrayList<ValvobexUser>();
        /**
         * Mirrors allUsers so getFriends can skip duplicates quickly. Membership depends on how
         * ValvobexSocialNetworkUser defines equals and hashCode.
         */
        public Set<ValvobexSocialNetworkUser> allUsersSet = new HashSet<ValvobexSocialNetworkUser>();
        public List<ValvobexSocialNetworkUser> allUsers = new ArrayList<ValvobexSocialNetworkUser>();
        /**
         * Created eagerly, so the constructor reads the app id and logs a missing one when the
         * class first loads.
         */
        public static ValvobexFacebookAgentInternal instance = new ValvobexFacebookAgentInternal();
        /**
         * The constructor turns null into "", so isEnabled in practice only has to detect the
         * empty string.
         */
        private String facebookAppId = (String) ValvobexProperties.instance.properties.get( "facebook.app.id" );
        /**
         * Page size and starting offset sent with the friends request. getFriends resets offset to
         * 0, and offset then rises by one for each new friend added.
         */
        private int limit = 5000;
        private int offset = 0;
        /**
         * Last result of the /me request. fetchUserInfo uses it when there is no active session,
         * and each /me reply overwrites it, even with null.
         */
        protected GraphUser user;
        /**
         * Time of the last app-user fetch, passed to ValvobexUtils.shouldInvalidateAppUsers. It
         * stays null until the first fetch completes.
         */
        protected Date gotAppUsersTime = null;
        /**
         * Facebook id of the signed-in user, set from /me results. It is 0 until the first fetch,
         * and getId returns it boxed.
         */
        private long lastSavedId;
        /**
         * Value of lastSavedId when the app-user cache was filled. If the two differ, the cache
         * belongs to another account and is refetched.
         */
        protected long appUsersId;
        
        /**
         * Forwards the OPENED state as onConnected, and a failed or cancelled login
         * (CLOSED_LOGIN_FAILED) as onError. Other states are ignored.
         */
        private class SessionCallback implements Session.StatusCallback
        {
                private ValvobexFacebookListener listener;

                public SessionCallback( ValvobexFacebookListener aListener )
                {
                        listener = aListener;
                }

                public void call( Session session, SessionState state, Exception exception )
                {
                        // Only the exact OPENED state counts, so OPENED_TOKEN_UPDATED and the
                        // transient OPENING state produce no callback.
                        if( state == SessionState.OPENED )
                        {
                                listener.onConnected();
                        }
                        else if( state == SessionState.CLOSED_LOGIN_FAILED )
                        {
                                listener.onError();
                        }
                }
        }

        /**
         * A missing app id is logged once and stored as "", which leaves the agent built but makes
         * isEnabled return false.
         */
        private ValvobexFacebookAgentInternal()
        {
                if( facebookAppId == null || facebookAppId.equals( "" ) )
                {
                        ValvobexLogger.e( "You need to set the facebook app id in the manifest. See https://developers.facebook.com/docs/tutorials/androidsdk/3.0/upgrading-from-2.0-to-3.0/#login" );
                        facebookAppId = "";
                }
        }

        /**
         * If connect or the /me fetch fails, listener.onError(null) is called. lastSavedId is set
         * before the server sign-up, so getId holds the Facebook id even if that sign-up later
         * fails.
         */
        public void connectAndSignUp( Activity aActivity, final ValvobexSignUpListener listener )
        {
                connect( aActivity, new ValvobexFacebookListener()
                {
                        @Override
                        public void onConnected()
                        {
                                fetchUserInfo( new ValvobexFacebookListener()
                                {
                                        @Override
                                        public void onDetails( long userId, String firstName, String lastName, String gender, String hometownName, String pictureUrl )
                                        {
                                                lastSavedId = userId;
                                                ValvobexSignUpUtils.signUp( 2, userId, firstName, lastName, gender, hometownName, pictureUrl, listener );
                                        }

                                        @Override
                                        public void onError()
                                        {
                                                listener.onError( null );
                                        }
                                } );
                        }
                        
                        @Override
                        public void onError()
                        {
                                listener.onError( null );
                        }
                } );
        }

        /**
         * Same connect and /me chain as connectAndSignUp, but the details go to
         * ValvobexSignUpUtils.login.
         */
        public void connectAndLogin( Activity aActivity, final ValvobexSignUpListener listener )
        {
                connect( aActivity, new ValvobexFacebookListener()
                {
                        @Override
                        public void onConnected()
                        {
                                fetchUserInfo( new ValvobexFacebookListener()
                                {
                                        @Override
                                        public void onDetails( long userId, String firstName, String lastName, String gender, String hometownName, String pictureUrl )
                                        {
                                                lastSavedId = userId;
                                                ValvobexSignUpUtils.login( 2, userId, firstName, lastName, gender, hometownName, pictureUrl, listener );
                                        }

                                        @Override
                                        public void onError()
                                        {
                                                listener.onError( null );
                                        }
                                } );
                        }
                        
                        @Override
                        public void onError()
                        {
                                listener.onError( null );
                        }
                } );
        }

        /**
         * Same chain again. It links the Facebook identity through connectSocial and passes
         * replaceUserData along unchanged.
         */
        public void connectAndConnectSocial( Activity aActivity, final boolean replaceUserData, final ValvobexSignUpListener listener )
        {
                connect( aActivity, new ValvobexFacebookListener()
                {
                        @Override
                        public void onConnected()
                        {
                                fetchUserInfo( new ValvobexFacebookListener()
                                {
                                        @Override
                                        public void onDetails( long userId, String firstName, String lastName, String gender, String hometownName, String pictureUrl )
                                        {
                                                lastSavedId = userId;
                                                ValvobexSignUpUtils.connectSocial( 2, replaceUserData, userId, firstName, lastName, gender, hometownName, pictureUrl, listener );
                                        }

                                        @Override
                                        public void onError()
                                        {
                                                listener.onError( null );
                                        }
                                } );
                        }
                        
                        @Override
                        public void onError()
                        {
                                listener.onError( null );
                        }
                } );
        }

        /**
         * If an active session exists, even one that is not opened, this sends an async /me
         * request. With no session it falls back to the cached GraphUser. If neither exists, the
         * listener is never called.
         */
        private void fetchUserInfo( final ValvobexFacebookListener listener )
        {
                Session session = Session.getActiveSession();
                if( session != null )
                {
                        Request request = Request.newMeRequest( session, new Request.GraphUserCallback()
                        {
                                @Override
                                public void onCompleted( GraphUser me, Response response )
                                {
                                        // Cached before parsing, so a later call without a session
                                        // reuses this user. A null reply clears the cache.
                                        user = me;
                                        // Runs before the error check. If me is null,
                                        // parseMyDetails catches the resulting exception and
                                        // reports onError itself, so the check only reports an
                                        // error that came with a user.
                                        parseMyDetails( listener, user );

                                        if( response.getError() != null && me != null )
                                                listener.onError();
                                }
                        } );

                        // Runs the single request as a batch, so the callback arrives
                        // asynchronously and not inside this call.
                        Request.executeBatchAsync( request );
                }
                else if( user != null )
                {
                        // The fallback runs synchronously, so the listener fires before
                        // fetchUserInfo returns.
                        parseMyDetails( listener, user );
                }
        }

        /**
         * True only when an active session exists and is open. A session that was built but never
         * opened counts as not authenticated.
         */
        public boolean authenticate()
        {
                Session session = Session.getActiveSession();

                if( session == null )
                        return false;

                return session.isOpened();
        }

        /**
         * Opens or reuses the active session, then calls onConnected. Missing Valvobex user info
         * fails right away, before any Facebook work.
         */
        private void connect( final Activity activity, final ValvobexFacebookListener listener )
        {
                // Precondition: a Valvobex user must already be loaded. Without one, the caller
                // gets onError and no session is created or opened.
                if( ValvobexPreferences.instance.userInfo == null )
                {
                        listener.onError();
                        return;
                }

                Session currentSession = Session.getActiveSession();
                // A closed session cannot be reopened, so a new one is built with the configured
                // app id. It is made the active session so that every other method here, which
                // calls getActiveSession, sees it.
                if( currentSession == null || currentSession.getState().isClosed() )
                {
                        Session session = new Session.Builder( activity ).setApplicationId( facebookAppId ).build();
                        Session.setActiveSession( session );
                        currentSession = session;
                }

                if( !currentSession.isOpened() )
                {
                        Session.OpenRequest openRequest = null;
                        openRequest = new Session.OpenRequest( activity );

                        if( openRequest != null )
                        {
                                // An empty permission list requests only basic profile data.
                                // SSO_WITH_FALLBACK tries the installed Facebook app first and
                                // then a web login. The outcome reaches SessionCallback after the
                                // Activity passes the result to onActivityResult.
                                openRequest.setDefaultAudience( SessionDefaultAudience.FRIENDS );
                                openRequest.setPermissions( Collections.<String> emptyList() );
                                openRequest.setLoginBehavior( SessionLoginBehavior.SSO_WITH_FALLBACK );
                                openRequest.setCallback( new SessionCallback( listener ) );
                                currentSession.openForRead( openRequest );
                        }
                }
                else
                {
                        // An already-open session skips login, and onConnected runs synchronously.
                        listener.onConnected();
                }
        }

        /**
         * Sends one Graph friends request with the limit, offset and fields parameters. The
         * callback ignores the parsed users argument and reads the raw "data" array, so each entry
         * must have id, first_name, last_name and picture. A JSONException from any entry drops
         * the whole result, and the listener is not called.
         */
        private void internalGetFriends( final ValvobexFacebookListener listener )
        {
                Session session = Session.getActiveSession();
                Bundle params = new Bundle();
                // On the first call of getFriends this sends limit "5000" and offset "0".
                params.putString( "limit", limit + "" );
                params.putString( "offset", offset + "" );
                params.putString( "fields", "id, first_name, last_name, picture" );
                Request request = Request.newMyFriendsRequest( session, new Request.GraphUserListCallback()
                {
                        @Override
                        public void onCompleted( List<GraphUser> users, Response response )
                        {
                                try
                                {
                                        List<ValvobexSocialNetworkUser> friends = new ArrayList<ValvobexSocialNetworkUser>();
                                        GraphObject go = response.getGraphObject();
                                        // A response with no graph object, as on a request error,
                                        // is delivered as an empty list, not as an error.
                                        if( go != null )
                                        {
                                                JSONObject json = go.getInnerJSONObject();
                                                JSONArray friendArray = json.getJSONArray( "data" );
                                                for( int i = 0; i < friendArray.length(); i++ )
                                                {
                                                        JSONObject friend = friendArray.getJSONObject( i );
                                                        String idStr = friend.getString( "id" );
                                                        long id = Long.parseLong( idStr );
                                                        ValvobexSocialNetworkUser valvobexUser = new ValvobexSocialNetworkUser();
                                                        valvobexUser.userId = id;
                                                        valvobexUser.firstName = friend.getString( "first_name" );
                                                        valvobexUser.lastName = friend.getString( "last_name" );
                                                        String photoUrl = null;

                                                        // The picture field can come back as either a plain
                                                        // URL string or an object shaped like
                                                        // {"data":{"url":...}}. Any other type leaves
                                                        // photoUrl null.
                                                        Object pictureObj = friend.get( "picture" );
                                                        if( pictureObj instanceof String )
                                                        {
                                                                photoUrl = friend.getString( "picture" );
                                                        }
                                                        else if( pictureObj instanceof JSONObject )
                                                        {
                                                                JSONObject dataObj = ( (JSONObject) pictureObj ).getJSONObject( "data" );
                                                                if( dataObj != null )
                                                                        photoUrl = dataObj.getString( "url" );
                                                        }

                                                        valvobexUser.photoUrl = photoUrl;
                                                        friends.add( valvobexUser );
                                                }
                                        }
                                        listener.gotFriends( friends );
                                }
                                catch( JSONException e )
                                {
                                        e.printStackTrace();
                                }
                        }
                } );

                // Parameters are attached after the request is built and before it runs.
                request.setParameters( params );
                request.executeAsync();
        }

        /**
         * Returns cached app users unless the signed-in id changed, the cache is empty, or
         * ValvobexUtils says it has expired. An empty cache refetches on every call.
         */
        public void getAppFriends( final ValvobexEventListener listener )
        {
                if( lastSavedId != appUsersId || appUsers.size() == 0 || ValvobexUtils.shouldInvalidateAppUsers( gotAppUsersTime ) )
                {
                        internalGetAppFriends( new ValvobexFacebookListener()
                        {
                                public void gotFriends( List<ValvobexSocialNetworkUser> aFriends )
                                {
                                        // An empty result still timestamps the cache and keys it
                                        // to the current id, but it leaves appUsers unchanged and
                                        // reports null, not an empty list.
                                        if( aFriends.size() == 0 )
                                        {
                                                gotAppUsersTime = new Date();
                                                appUsersId = lastSavedId;
                                                listener.gotUsers( null );

                                        }
                                        else
                                        {
                                                // The comma-joined Facebook ids are sent to the
                                                // Valvobex server, which returns the matching Valvobex
                                                // users.
                                                String friendIds = joinIds( aFriends );
                                                // The server reply replaces appUsers with the
                                                // returned list and stamps the time and id. The
                                                // cache only counts as valid once this callback has
                                                // run.
                                                ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper( new ValvobexEventListener()
                                                {
                                                        @Override
                                                        public void gotUsers( List<ValvobexUser> users )
                                                        {
                                                                gotAppUsersTime = new Date();
                                                                appUsersId = lastSavedId;
                                                                appUsers = users;

                                                                listener.gotUsers( appUsers );
                                                        }
                                                } );

                                                // For friends with ids 11 and 22, friendIds is
                                                // "11,22".
                                                protocol.getSocialNetworkFriends( "facebook", friendIds );
                                        }
                                }
                        } );
                }
                else
                {
                        // A cache hit answers synchronously with the same list object the agent
                        // holds.
                        listener.gotUsers( appUsers );
                }
        }

        /**
         * Runs an FQL query through the /fql endpoint for friends whose is_app_user flag is 1. It
         * uses the same parsing and error handling as internalGetFriends, but reads the uid key
         * and takes no picture.
         */
        private void internalGetAppFriends( final ValvobexFacebookListener listener )
        {
                Session session = Session.getActiveSession();
                Bundle params = new Bundle();
                params.putString( "q", "select uid, first_name, last_name from user where is_app_user = 1 and uid in (SELECT uid2 FROM friend WHERE uid1 = me())" );

                Request request = new Request( session, "/fql", params, HttpMethod.GET, new Request.Callback()
                {
                        public void onCompleted( Response response )
                        {
                                try
                                {
                                        List<ValvobexSocialNetworkUser> friends = new ArrayList<ValvobexSocialNetworkUser>();
                                        GraphObject go = response.getGraphObject();
                                        if( go != null )
                                        {
                                                JSONObject json = go.getInnerJSONObject();
                                                JSONArray friendArray = json.getJSONArray( "data" );
                                                for( int i = 0; i < friendArray.length(); i++ )
                                                {
                                                        JSONObject friend = friendArray.getJSONObject( i );
                                                        String idStr = friend.getString( "uid" );
                                                        long id = Long.parseLong( idStr );
                                                        ValvobexSocialNetworkUser valvobexUser = new ValvobexSocialNetworkUser();
                                                        valvobexUser.userId = id;
                                                        valvobexUser.firstName = friend.getString( "first_name" );
                                                        valvobexUser.lastName = friend.getString( "last_name" );
                                                        friends.add( valvobexUser );
                                                }
                                        }
                                        listener.gotFriends( friends );
                                }
                                catch( JSONException e )
                                {
                                        e.printStackTrace();
                                }
                        }
                } );

                Request.executeBatchAsync( request );
        }

        /**
         * Shows a feed dialog with the given text as description and the image URL as picture. No
         * completion listener is set, so the result is not observed or logged.
         */
        public void post( Context aActivity, String aStatus, String aPictureURL )
        {
                Bundle params = new Bundle();
                params.putString( "description", aStatus );
                params.putString( "picture", aPictureURL );
                Session facebook = Session.getActiveSession();

                WebDialog feedDialog = ( new WebDialog.FeedDialogBuilder( aActivity, facebook, params ) ).build();
                feedDialog.show();
        }

        /**
         * Clears both accumulators and resets offset, then sends one friends request. The listener
         * receives the agent's own allUsers list, so the next getFriends call clears what an
         * earlier caller was given.
         */
        public void getFriends( final ValvobexEventListener listener )
        {
                allUsers.clear();
                allUsersSet.clear();
                offset = 0;

                internalGetFriends( new ValvobexFacebookListener()
                {
                        public void gotFriends( List<ValvobexSocialNetworkUser> aFriends )
                        {
                                // An empty or null page ends the call with the list as it
                                // is, empty.
                                if( aFriends == null || aFriends.size() == 0 )
                                {
                                        listener.gotSocialNetworkUsers( allUsers );
                                        return;
                                }

                                for( ValvobexSocialNetworkUser valvobexSocialNetworkUser : aFriends )
                                {
                                        // Only users not already in the set are appended.
                                        // Re-delivered users therefore neither duplicate entries
                                        // nor advance offset.
                                        if( !allUsersSet.contains( valvobexSocialNetworkUser ) )
                                        {
                                                allUsers.add( valvobexSocialNetworkUser );
                                                allUsersSet.add( valvobexSocialNetworkUser );
                                                offset++;
                                        }
                                }

                                // String.compareTo is case-sensitive, so "Zoe" sorts before
                                // "anna".
                                Collections.sort( allUsers, new Comparator<ValvobexSocialNetworkUser>()
                                {
                                        @Override
                                        public int compare( ValvobexSocialNetworkUser aLhs, ValvobexSocialNetworkUser aRhs )
                                        {
                                                return aLhs.firstName.compareTo( aRhs.firstName );
                                        }
                                } );

                                listener.gotSocialNetworkUsers( allUsers );
                        }
                } );
        }

        /**
         * Joins ids with commas and then trims the trailing one: [11, 22, 33] gives "11,22,33",
         * and an empty list gives "".
         */
        private String joinIds( List<ValvobexSocialNetworkUser> aUser )
        {
                String returnString = "";
                for( ValvobexSocialNetworkUser object : aUser )
                {
                        returnString += object.userId + ",";
                }

                if( returnString.length() > 0 )
                        returnString = returnString.substring( 0, returnString.length() - 1 );

                return returnString;
        }

        /**
         * Closing with closeAndClearTokenInformation also removes the cached token, so
         * openActiveSessionFromCache cannot restore it. Only appUsers is cleared. lastSavedId, the
         * cached GraphUser and the friend lists keep their values.
         */
        public void signOut()
        {
                Session session = Session.getActiveSession();
                if( session != null && !session.isClosed() )
                {
                        session.closeAndClearTokenInformation();
                }
                appUsers.clear();
        }

        /**
         * Opens a feed dialog addressed with "to" to the given Facebook id and links to the app's
         * Play Store page. The "invite-sent" event is logged only when the dialog completes
         * without an error.
         */
        public void invite( Context aActivity, long aFacebookId )
        {
                final Bundle params = new Bundle();
                params.putString( "to", aFacebookId + "" );
                params.putString( "name", ValvobexPreferences.instance.applicationData.facebookInviteTitle );
                params.putString( "link", "https://play.google.com/store/apps/details?id=" + aActivity.getPackageName() );

                // Each optional field is sent only if it is non-null, non-empty and not the
                // literal string "null", so stored "null" text counts as unset.
                if( ValvobexPreferences.instance.applicationData.facebookInviteCaption != null && !ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals( "" ) && !ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals( "null" ) )
                        params.putString( "caption", ValvobexPreferences.instance.applicationData.facebookInviteCaption );
                
                if( ValvobexPreferences.instance.applicationData.facebookInviteDescription != null && !ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals( "" ) && !ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals( "null" ) )
                        params.putString( "description", ValvobexPreferences.instance.applicationData.facebookInviteDescription );
                
                if( ValvobexPreferences.instance.applicationData.facebookInvitePicture != null && !ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals( "" ) && !ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals( "null" ) )
                        params.putString( "picture", ValvobexPreferences.instance.applicationData.facebookInvitePicture );
                
                Session facebook = Session.getActiveSession();

                WebDialog feedDialog = ( new WebDialog.FeedDialogBuilder( aActivity, facebook, params ).setOnCompleteListener( new WebDialog.OnCompleteListener()
                {
                        @Override
                        public void onComplete( Bundle values, FacebookException error )
                        {
                                if( error != null )
                                        return;

                                ValvobexEventLogger.instance.addEvent( "invite-sent", "facebook" );
                        }
                } ) ).build();
                feedDialog.show();
        }
        
        /**
         * Builds the same optional fields as invite but with no recipient. A dialog that completes
         * without error logs "feedback-shared".
         */
        public void share( Activity aActivity )
        {
                final Bundle params = new Bundle();
                params.putString( "name", ValvobexPreferences.instance.applicationData.facebookInviteTitle );
                params.putString( "link", "https://play.google.com/store/apps/details?id=" + aActivity.getPackageName() );

                if( ValvobexPreferences.instance.applicationData.facebookInviteCaption != null && !ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals( "" ) && !ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals( "null" ) )
                        params.putString( "caption", ValvobexPreferences.instance.applicationData.facebookInviteCaption );
                
                if( ValvobexPreferences.instance.applicationData.facebookInviteDescription != null && !ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals( "" ) && !ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals( "null" ) )
                        params.putString( "description", ValvobexPreferences.instance.applicationData.facebookInviteDescription );
                
                if( ValvobexPreferences.instance.applicationData.facebookInvitePicture != null && !ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals( "" ) && !ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals( "null" ) )
                        params.putString( "picture", ValvobexPreferences.instance.applicationData.facebookInvitePicture );
                
                Session facebook = Session.getActiveSession();

                WebDialog feedDialog = ( new WebDialog.FeedDialogBuilder( aActivity, facebook, params ).setOnCompleteListener( new WebDialog.OnCompleteListener()
                {
                        @Override
                        public void onComplete( Bundle values, FacebookException error )
                        {
                                if( error != null )
                                        return;

                                ValvobexEventLogger.instance.addEvent( "feedback-shared", "facebook" );
                        }
                } ) ).build();
                feedDialog.show();
        }

        public Long getId()
        {
                return lastSavedId;
        }

        /**
         * Must be called from the hosting Activity's onActivityResult. Otherwise the login that
         * connect started through openForRead never reaches the session, and SessionCallback never
         * fires.
         */
        public void onActivityResult( Activity aActivity, int requestCode, int resultCode, Intent data )
        {
                Session session = Session.getActiveSession();
                if( session != null )
                        session.onActivityResult( aActivity, requestCode, resultCode, data );
        }
        
        /**
         * Acts only when no session is active. It wraps the given token string in a new session,
         * opens it without a status callback, makes it active, and then fetches the user id. If a
         * session is already active, the token is ignored.
         */
        public void perform2to3Migration( Context context, String facebooktoken )
        {
                Session session = Session.getActiveSession();
                if( session == null )
                {
                        session = new Session( context );
                        // Only the token string is supplied. The remaining constructor arguments
                        // are passed as null.
                        AccessToken accessToken = AccessToken.createFromExistingAccessToken( facebooktoken, null, null, null, null );
                        session.open( accessToken, null );
                        Session.setActiveSession( session );
                        
                        updateUserId();
                }
        }

        /**
         * Reports the user's location name as hometownName and "" as the picture URL. Any failure,
         * such as a missing user, a non-numeric id or a bad cast, is logged and reported through
         * onError.
         */
        private void parseMyDetails( final ValvobexFacebookListener listener, GraphUser me )
        {
                try
                {
                        // The casts assume gender is a String and location a JSONObject. A
                        // different type throws ClassCastException, which the catch below turns
                        // into onError.
                        String gender = (String) me.getProperty( "gender" );
                        JSONObject locationObj = (JSONObject) me.getProperty( "location" );
                        
                        String location = null;
                        if( locationObj != null )
                                location = locationObj.getString( "name" );
                        
                        // The Graph id is a numeric string parsed to long. A non-numeric id throws
                        // NumberFormatException and ends in onError.
                        listener.onDetails( Long.parseLong( me.getId() ), me.getFirstName(), me.getLastName(), gender, location, "" );
                }
                catch( Exception e )
                {
                        ValvobexLogger.e( "Facebook Error: " + e.getMessage() );
                        listener.onError();
                }
        }

        /**
         * updateUserId runs even when no cached session opened. fetchUserInfo then either uses the
         * cached GraphUser or does nothing.
         */
        public void openActiveSessionFromCache( Context aContext )
        {
                Session.openActiveSessionFromCache( aContext );
                updateUserId();
        }
        
        /**
         * Refreshes lastSavedId only. Name, gender and other details are dropped, and no error
         * callback is overridden here.
         */
        private void updateUserId()
        {
                // Try to get user id
                fetchUserInfo( new ValvobexFacebookListener()
                {
                        @Override
                        public void onDetails( long userId, String firstName, String lastName, String gender, String hometownName, String pictureUrl )
                        {
                                lastSavedId = userId;
                        }
                } );
        }
        
        /**
         * True only when a non-empty app id was configured, which after the constructor's
         * normalising means not "".
         */
        public static boolean isEnabled()
        {
                if( instance.facebookAppId == null || instance.facebookAppId.equals( "" ) )
                        return false;
                else
                        return true;
        }
}
