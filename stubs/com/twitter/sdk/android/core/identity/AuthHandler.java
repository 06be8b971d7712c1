// Stand-in for Twitter Kit 3.x (core.identity.AuthHandler), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * One way of logging in; it turns the login's activity result into a session (extras tk, ts,
 * screen_name, user_id) or a failure (extra auth_error).
 */
public abstract class AuthHandler {
    private final TwitterAuthConfig authConfig;
    private final Callback<TwitterSession> callback;
    private final int requestCode;

    AuthHandler(TwitterAuthConfig authConfig, Callback<TwitterSession> callback, int requestCode) {
        this.authConfig = authConfig;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public Callback<TwitterSession> getCallback() {
        return callback;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /** True when the result was this handler's (its request code). */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.requestCode != requestCode) return false;
        Callback<TwitterSession> callback = getCallback();
        if (callback == null) return true;
        if (resultCode == Activity.RESULT_OK && data != null) {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra("tk"), data.getStringExtra("ts"));
            callback.success(new Result<>(new TwitterSession(token, data.getLongExtra("user_id", 0L), data.getStringExtra("screen_name"))));
        } else if (data != null && data.getSerializableExtra("auth_error") instanceof TwitterAuthException) {
            callback.failure((TwitterAuthException) data.getSerializableExtra("auth_error"));
        } else {
            callback.failure(new TwitterAuthException("Authorize failed."));
        }
        return true;
    }
}
