/*
 * Decides whether an implementation handles a given platform type code.
 */
package com.ixtefen.sdk.android

interface PlatformMatcher {
    fun match(platformType: Int): Boolean
}
