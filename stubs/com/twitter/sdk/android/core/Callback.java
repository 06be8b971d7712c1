// Stand-in for Twitter Kit 3.x (core.Callback), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core;

/** Receives the outcome of a Twitter call. */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
