// Stand-in for Twitter Kit 3.x (core.internal.UserUtils), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core.internal;

import com.twitter.sdk.android.core.models.User;

public class UserUtils {
    /** Sizes of a profile image; the API gives the NORMAL one. */
    public enum AvatarSize {
        NORMAL("_normal"),
        REASONABLY_SMALL("_reasonably_small");

        final String suffix;

        AvatarSize(String suffix) {
            this.suffix = suffix;
        }
    }

    /** The user's profile image URL in that size; null when the user has none. */
    public static String getProfileImageUrlHttps(User user, AvatarSize size) {
        if (user == null || user.profileImageUrlHttps == null) return null;
        return user.profileImageUrlHttps.replace(AvatarSize.NORMAL.suffix, size.suffix);
    }
}
