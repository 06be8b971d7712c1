package com.ixtefen.sdk.android.component

import com.ixtefen.sdk.android.PlatformMatcher

/**
 * Define the supported platform of this platform component
 */
interface PlatformComponent : PlatformMatcher
