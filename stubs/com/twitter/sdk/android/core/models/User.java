// Stand-in for Twitter Kit 3.x (core.models.User), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/** A Twitter user as the API gives it. */
public class User {
    @SerializedName("name")
    public final String name;

    @SerializedName("screen_name")
    public final String screenName;

    @SerializedName("profile_image_url_https")
    public final String profileImageUrlHttps;

    public User(String name, String screenName, String profileImageUrlHttps) {
        this.name = name;
        this.screenName = screenName;
        this.profileImageUrlHttps = profileImageUrlHttps;
    }
}
