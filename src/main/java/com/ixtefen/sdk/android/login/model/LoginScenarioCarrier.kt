package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.login.api.LoginScenario

/**
 * Params that say in which scenario the login happens.
 */
interface LoginScenarioCarrier {
    val loginScenario: LoginScenario
}
