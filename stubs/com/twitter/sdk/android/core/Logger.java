// Stand-in for Twitter Kit 3.x (core.Logger), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core;

/** Where Twitter Kit writes its log. */
public interface Logger {
    void d(String tag, String message);
}
