package com.facebook;

/**
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x: the states the
 * stand-in Session goes through.
 */
public enum SessionState
{
        /**
         * The SDK also has OPENING.
         */
        CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

        public boolean isClosed()
        {
                return this == CLOSED_LOGIN_FAILED || this == CLOSED;
        }
}
