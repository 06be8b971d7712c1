// Stand-in for Twitter Kit 3.x (core.TwitterApiClient), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.internal.TwitterApi;
import com.twitter.sdk.android.core.services.AccountService;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Retrofit services of the Twitter API, called with the given (signed-in) client. */
public class TwitterApiClient {
    private final Retrofit retrofit;
    private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    public TwitterApiClient(OkHttpClient client, TwitterApi api) {
        retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(api.getBaseHostUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, retrofit::create);
    }

    public AccountService getAccountService() {
        return getService(AccountService.class);
    }
}
