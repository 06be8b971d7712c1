/*
 * The API groups that ApiHostManager turns into base URLs.
 */
package com.ixtefen.sdk.android.http

enum class ApiHostType {
    COMMON,
    MSHOP,
    PUSH,
    OAUTH,
}
