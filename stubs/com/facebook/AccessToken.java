/*
 * Keeps only the token string and expiry; the SDK class also keeps permissions, source and last
 * refresh time, which this stub drops.
 */
package com.facebook;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for com.facebook.AccessToken of the Facebook Android SDK 3.x, with only the members
 * this project calls: a token string and when it expires.
 */
public class AccessToken
{
        private final String token;
        private final Date expires;

        private AccessToken( String token, Date expires )
        {
                this.token = token;
                this.expires = expires;
        }

        /**
         * Wraps a token the caller already holds. A null expiration time means it does not expire.
         */
        public static AccessToken createFromExistingAccessToken( String accessToken, Date expirationTime, Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions )
        {
                return new AccessToken( accessToken, expirationTime );
        }

        boolean isValid()
        {
                return token != null && token.length() > 0 && ( expires == null || expires.after( new Date() ) );
        }
}
