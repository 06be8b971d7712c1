// Stand-in for Twitter Kit 3.x (core.DefaultLogger), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core;

import android.util.Log;

/** Logs to logcat at the given level (android.util.Log's) and above. */
public class DefaultLogger implements Logger {
    private final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }

    @Override
    public void d(String tag, String message) {
        if (level <= Log.DEBUG) Log.d(tag, message);
    }
}
