// Stand-in for Twitter Kit 3.x (core.internal.oauth.OAuthResponse), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core.internal.oauth;

import com.twitter.sdk.android.core.TwitterAuthToken;

/** A token the OAuth service gave, with the user it is for (none for a request token). */
public class OAuthResponse {
    public final TwitterAuthToken authToken;
    public final String userName;
    public final long userId;

    public OAuthResponse(TwitterAuthToken authToken, String userName, long userId) {
        this.authToken = authToken;
        this.userName = userName;
        this.userId = userId;
    }
}
