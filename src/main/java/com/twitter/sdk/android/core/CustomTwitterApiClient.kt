/*
 * Builds a Twitter API client for a signed-in session. It reuses the shared HTTP client, adding
 * the session's auth through OkHttpClientHelper, and points requests at the api.x.com host. The
 * share endpoints are exposed as a service obtained from the inherited client.
 */
package com.twitter.sdk.android.core

import com.ixtefen.sdk.android.http.HttpClientManager
import com.ixtefen.sdk.android.share.twitter.api.TwitterShareApi
import com.twitter.sdk.android.core.internal.TwitterApi
import com.twitter.sdk.android.core.internal.network.OkHttpClientHelper
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

class CustomTwitterApiClient private constructor(
    okHttpClient: OkHttpClient,
    twitterApi: TwitterApi,
) : TwitterApiClient(okHttpClient, twitterApi) {

    constructor(session: TwitterSession) : this(
        okHttpClient = OkHttpClientHelper.getCustomOkHttpClient(
            HttpClientManager.sharedClient(),
            session,
            TwitterCore.getInstance().authConfig,
        ).newBuilder().certificatePinner(CertificatePinner.DEFAULT).build(),
        twitterApi = TwitterApi("https://api.x.com"),
    )

    /**
     * Resolved through getService on every read rather than being stored in a field.
     */
    internal val twitterShareApi: TwitterShareApi
        get() = getService(TwitterShareApi::class.java)
}
