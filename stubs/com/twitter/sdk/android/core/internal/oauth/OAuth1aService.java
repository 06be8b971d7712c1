// Stand-in for Twitter Kit 3.x (core.internal.oauth.OAuth1aService), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core.internal.oauth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.internal.TwitterApi;
import com.twitter.sdk.android.core.internal.network.UrlUtils;
import java.net.URI;
import java.util.Map;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OAuth 1.0a with the Twitter API: a request token, the authorize page for it, and the access
 * token for the verifier the page gives. The oauth_* parameters go in the form body; callbacks
 * run on the main thread.
 */
public class OAuth1aService {
    private final TwitterCore core;
    private final TwitterApi api;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OAuth1aService(TwitterCore core, TwitterApi api) {
        this.core = core;
        this.api = api;
    }

    public void requestTempToken(Callback<OAuthResponse> callback) {
        TwitterAuthConfig config = core.getAuthConfig();
        post("/oauth/request_token", new FormBody.Builder()
                .add("oauth_consumer_key", config.getConsumerKey())
                .add("oauth_callback", buildCallbackUrl(config))
                .build(), callback);
    }

    public String getAuthorizeUrl(TwitterAuthToken requestToken) {
        return api.getBaseHostUrl() + "/oauth/authorize?oauth_token=" + Uri.encode(requestToken.token);
    }

    /** Where the authorize page sends the user back to, with the verifier. */
    public String buildCallbackUrl(TwitterAuthConfig authConfig) {
        return "twittersdk://callback?version=3.3.0&app=" + Uri.encode(authConfig.getConsumerKey());
    }

    public void requestAccessToken(Callback<OAuthResponse> callback, TwitterAuthToken requestToken, String verifier) {
        post("/oauth/access_token", new FormBody.Builder()
                .add("oauth_consumer_key", core.getAuthConfig().getConsumerKey())
                .add("oauth_token", requestToken == null ? "" : requestToken.token)
                .add("oauth_verifier", verifier)
                .build(), callback);
    }

    /**
     * No request sent from here carries a signed OAuth Authorization header, and the consumer
     * secret is never used; Twitter Kit signs its request_token and access_token calls with
     * HMAC-SHA1 from the consumer key, consumer secret and any token.
     */
    private void post(String path, FormBody body, Callback<OAuthResponse> callback) {
        Request request = new Request.Builder().url(api.getBaseHostUrl() + path).post(body).build();
        core.getExecutorService().execute(() -> {
            try (Response response = core.getHttpClient().newCall(request).execute()) {
                String text = response.body() == null ? "" : response.body().string();
                Map<String, String> answer = UrlUtils.getQueryParams(URI.create("?" + text), true);
                String token = answer.get("oauth_token");
                if (!response.isSuccessful() || token == null) {
                    throw new TwitterAuthException("Twitter " + path + " failed: " + response.code() + " " + text);
                }
                String userId = answer.get("user_id");
                OAuthResponse result = new OAuthResponse(
                        new TwitterAuthToken(token, answer.get("oauth_token_secret")),
                        answer.get("screen_name"),
                        userId == null ? 0L : Long.parseLong(userId));
                mainHandler.post(() -> callback.success(new Result<>(result)));
            } catch (Exception e) {
                core.getLogger().d("Twitter", String.valueOf(e.getMessage()));
                TwitterAuthException error = e instanceof TwitterAuthException ? (TwitterAuthException) e : new TwitterAuthException(String.valueOf(e.getMessage()));
                mainHandler.post(() -> callback.failure(error));
            }
        });
    }
}
