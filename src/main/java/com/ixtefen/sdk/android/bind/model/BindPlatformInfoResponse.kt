package com.ixtefen.sdk.android.bind.model

/**
 * The server's answer about the platforms bound to an account; no caller reads its fields.
 */
internal class BindPlatformInfoResponse
