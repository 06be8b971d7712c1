package com.twitter.sdk.android.core.identity

import com.twitter.sdk.android.core.TwitterAuthException

/**
 * The user cancelled the Twitter login (told apart from other failures by its type).
 */
class TwitterCancelAuthException(message: String) : TwitterAuthException(message)
