// Stand-in for Twitter Kit 3.x (core.internal.network.OkHttpClientHelper), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core.internal.network;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;
import okhttp3.OkHttpClient;

public class OkHttpClientHelper {
    /**
     * The client with every request made on behalf of the session: an OAuth header with the
     * app's consumer key and the session's token.
     */
    public static OkHttpClient getCustomOkHttpClient(OkHttpClient client, TwitterSession session, TwitterAuthConfig authConfig) {
        String header = "OAuth oauth_consumer_key=\"" + authConfig.getConsumerKey()
                + "\", oauth_token=\"" + session.getAuthToken().token + "\"";
        return client.newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", header).build()))
                .build();
    }
}
