package com.ixtefen.sdk.android.model

/**
 * Where one kind of API is served: the test host for the TEST and DEV environments, the
 * production host for PRODUCTION.
 */
open class ApiHost(
    val testHost: String,
    val productionHost: ApiProductionHost,
)

/**
 * The SDK's common API (device id, login, friends, registration form).
 */
class CommonApiHost : ApiHost(
    testHost = "testconnect.ixtefen.com",
    productionHost = ApiProductionHost(host = "connect.ixtefen.com", backupHost = "connect.gopapi.io"),
)
