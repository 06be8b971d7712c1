package com.ixtefen.sdk.android.push.model

/**
 * BeePost's answer to a token registration; its content is not read.
 */
class RegisterTokenResponse
