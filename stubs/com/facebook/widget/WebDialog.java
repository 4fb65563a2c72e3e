package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Stand-in for com.facebook.widget.WebDialog of the Facebook Android SDK 3.x, with only the feed
 * dialog this project calls. No web page is loaded: with an open session the dialog shows the
 * story and a Share button; Share completes with a "post_id", and cancelling completes with an
 * error. Without an open session nothing is shown and the listener hears an error at once.
 */
public class WebDialog extends Dialog
{
        public interface OnCompleteListener
        {
                void onComplete( Bundle values, FacebookException error );
        }

        public static class FeedDialogBuilder
        {
                private final Context context;
                private final Session session;
                private final Bundle parameters;
                private OnCompleteListener listener;

                public FeedDialogBuilder( Context context, Session session, Bundle parameters )
                {
                        this.context = context;
                        this.session = session;
                        this.parameters = parameters;
                }

                public FeedDialogBuilder setOnCompleteListener( OnCompleteListener listener )
                {
                        this.listener = listener;
                        return this;
                }

                public WebDialog build()
                {
                        return new WebDialog( context, session, parameters, listener );
                }
        }

        private static int lastPostId = 0;

        private final Session session;
        private final OnCompleteListener listener;
        private boolean completed = false;

        private WebDialog( Context context, Session session, final Bundle parameters, OnCompleteListener listener )
        {
                super( context );
                this.session = session;
                this.listener = listener;

                LinearLayout layout = new LinearLayout( context );
                layout.setOrientation( LinearLayout.VERTICAL );
                TextView story = new TextView( context );
                StringBuilder text = new StringBuilder();
                for( String key : new String[] { "name", "caption", "description", "link" } )
                {
                        if( parameters.getString( key ) != null )
                                text.append( parameters.getString( key ) ).append( '\n' );
                }
                story.setText( text.toString().trim() );
                layout.addView( story );
                Button share = new Button( context );
                share.setText( "Share" );
                share.setOnClickListener( new View.OnClickListener()
                {
                        public void onClick( View view )
                        {
                                Bundle values = new Bundle();
                                // The id is made locally from the "to" parameter, or "me", and a
                                // counter shared by all dialogs: the first share to "123" gives
                                // "123_1". The SDK's id comes from the server instead.
                                values.putString( "post_id", ( parameters.getString( "to" ) != null ? parameters.getString( "to" ) : "me" ) + "_" + ( ++lastPostId ) );
                                complete( values, null );
                                dismiss();
                        }
                } );
                layout.addView( share );
                setContentView( layout );

                setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                        public void onCancel( DialogInterface dialog )
                        {
                                // The SDK reports a cancel as FacebookOperationCanceledException,
                                // so a check for that subclass does not match this error.
                                complete( null, new FacebookException( "User canceled the dialog" ) );
                        }
                } );
        }

        @Override
        public void show()
        {
                // The SDK's builder throws a FacebookException while it is built for a session
                // that is not open; here the failure waits for show and goes to the listener.
                if( session == null || !session.isOpened() )
                {
                        complete( null, new FacebookException( "Attempted to use a session that was not open" ) );
                        return;
                }
                super.show();
        }

        /**
         * Reports to the listener once per dialog.
         */
        private void complete( Bundle values, FacebookException error )
        {
                if( completed )
                        return;
                completed = true;
                if( listener != null )
                        listener.onComplete( values, error );
        }
}
