// Stand-in for Twitter Kit 3.x (core.identity.SSOAuthHandler), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.pm.PackageManager;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

/** Login through the Twitter app (single sign-on). */
public class SSOAuthHandler extends AuthHandler {
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    public SSOAuthHandler(TwitterAuthConfig authConfig, Callback<TwitterSession> callback, int requestCode) {
        super(authConfig, callback, requestCode);
    }

    public static boolean isAvailable(Context context) {
        return availableSSOPackage(context.getPackageManager()) != null;
    }

    /** The Twitter app's package when it is installed, else null. */
    public static String availableSSOPackage(PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(TWITTER_PACKAGE, 0);
            return TWITTER_PACKAGE;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
