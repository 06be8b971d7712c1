/*
 * Integer event codes sent through EventBus for login and logout.
 */
package com.ixtefen.sdk.android.utils

object Events {
  const val LOGIN = 1
  const val LOGOUT = 2
}
