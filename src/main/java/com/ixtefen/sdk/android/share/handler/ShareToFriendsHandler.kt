package com.ixtefen.sdk.android.share.handler

/**
 * A platform's sharing to the user's friends (ShareComponent.buildShareToFriendsHandler).
 */
interface ShareToFriendsHandler
