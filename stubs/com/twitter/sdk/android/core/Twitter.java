// Stand-in for Twitter Kit 3.x (core.Twitter), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core;

/** Sets Twitter Kit up; TwitterCore.getInstance works after this. */
public class Twitter {
    public static void initialize(TwitterConfig config) {
        TwitterCore.instance = new TwitterCore(config);
    }
}
