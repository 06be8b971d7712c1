package com.ixtefen.sdk.android.permission

/**
 * The user's answer for one permission.
 */
data class PermissionResult(val permission: String, val isGranted: Boolean)
