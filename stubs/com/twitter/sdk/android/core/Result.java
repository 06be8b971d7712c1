// Stand-in for Twitter Kit 3.x (core.Result), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core;

/** A successful Twitter call's value. */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
