/*
 * Only a message constructor exists here; the SDK class has more.
 */
package com.facebook;

/**
 * Stand-in for com.facebook.FacebookException of the Facebook Android SDK 3.x: the error the
 * stand-in reports for a failed login, request or dialog.
 */
public class FacebookException extends RuntimeException
{
        public FacebookException( String message )
        {
                super( message );
        }
}
