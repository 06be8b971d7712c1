// Stand-in for Twitter Kit 3.x (core.identity.TwitterAuthClient), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/** Logs in to Twitter; a login's activity result goes to the handler in progress. */
public class TwitterAuthClient {
    private final TwitterCore core;
    private final TwitterAuthConfig authConfig;
    private final SessionManager<TwitterSession> sessionManager;
    private final AuthState authState;

    public TwitterAuthClient(TwitterCore core, TwitterAuthConfig authConfig, SessionManager<TwitterSession> sessionManager, AuthState authState) {
        this.core = core;
        this.authConfig = authConfig;
        this.sessionManager = sessionManager;
        this.authState = authState;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AuthHandler handler = authState.getAuthHandler();
        if (handler != null && handler.handleOnActivityResult(requestCode, resultCode, data)) {
            authState.endAuthorize();
        }
    }

    /** Keeps the session a login gives as the active one, then passes the outcome on. */
    public static class CallbackWrapper extends Callback<TwitterSession> {
        private final SessionManager<TwitterSession> sessionManager;
        private final Callback<TwitterSession> callback;

        public CallbackWrapper(SessionManager<TwitterSession> sessionManager, Callback<TwitterSession> callback) {
            this.sessionManager = sessionManager;
            this.callback = callback;
        }

        @Override
        public void success(Result<TwitterSession> result) {
            sessionManager.setActiveSession(result.data);
            callback.success(result);
        }

        @Override
        public void failure(TwitterException exception) {
            callback.failure(exception);
        }
    }
}
