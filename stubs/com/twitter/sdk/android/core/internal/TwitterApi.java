// Stand-in for Twitter Kit 3.x (core.internal.TwitterApi), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core.internal;

/**
 * The Twitter API's base URL. The system property com.twitter.sdk.android.api.host, when set,
 * points every client at another server (a stand-in of the API).
 */
public class TwitterApi {
    public static final String BASE_HOST_URL = "https://api.twitter.com";
    public static final String HOST_PROPERTY = "com.twitter.sdk.android.api.host";

    private final String baseHostUrl;

    public TwitterApi() {
        this(BASE_HOST_URL);
    }

    public TwitterApi(String baseHostUrl) {
        this.baseHostUrl = baseHostUrl;
    }

    public String getBaseHostUrl() {
        return System.getProperty(HOST_PROPERTY, baseHostUrl);
    }
}
