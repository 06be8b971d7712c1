/*
 * Reports whether Google Play services can be used by calling the Google API availability class
 * only through reflection, so the SDK works whether or not that library is present. A proxy is
 * picked once when the object initialises, and getServiceState just forwards to it. ActiveProxy
 * wraps the reflected singleton, asks it for an availability code, turns that code into a
 * ConnectionResult and reads isSuccess. InactiveProxy stands in whenever the class, the instance
 * or a reflected answer is missing, and its result follows the ignoreReflectedError flag.
 */
package com.ixtefen.sdk.android.googleplay.utils

import android.content.Context
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.runCatchingErrorBlocking
import com.ixtefen.sdk.android.utils.ReflectUtils

/**
 * Everything goes through reflection by class name. If the class is missing or getInstance fails,
 * InactiveProxy answers, so the outcome depends on ignoreReflectedError rather than throwing.
 */
internal object GooglePlayServiceChecker : GooglePlayServiceAvailability {
    private const val GOOGLE_API_AVAILABILITY_CLASS_NAME = "com.google.android.gms.common.GoogleApiAvailability"
    private const val GET_INSTANCE_METHOD_NAME = "getInstance"
    private const val IS_AVAILABLE_METHOD_NAME = "isGooglePlayServicesAvailable"
    private const val CONNECTION_RESULT_CLASS_NAME = "com.google.android.gms.common.ConnectionResult"
    private const val IS_SUCCESS_METHOD_NAME = "isSuccess"

    /**
     * Resolved once, when the object initialises. A failed lookup or a null instance both settle
     * on InactiveProxy for the life of the process.
     */
    private val proxy = runCatchingErrorBlocking {
        ReflectUtils.getClass(GOOGLE_API_AVAILABILITY_CLASS_NAME).run {
            val instance = ReflectUtils.callStaticMethod(this, GET_INSTANCE_METHOD_NAME)

            instance?.let {
                ActiveProxy(it)
            } ?: InactiveProxy()
        }
    }.getOrNull()
        ?: InactiveProxy()

    override fun getServiceState(ignoreReflectedError: Boolean): Result<String> {
        return proxy.getServiceState(ignoreReflectedError)
    }

    private class ActiveProxy(private val googleApiAvailabilityInstance: Any) : GooglePlayServiceAvailability {
        override fun getServiceState(ignoreReflectedError: Boolean): Result<String> {
            // The availability call gets the application Context. The Int it returns is passed to
            // the ConnectionResult constructor, and the !! turns a null new instance into an error
            // that this block catches. Any thrown error ends as a non-Success result, which falls
            // through to the "unavailable" Failure below.
            return runCatchingErrorBlocking {
                (ReflectUtils.callMethod(
                    googleApiAvailabilityInstance,
                    methodName = IS_AVAILABLE_METHOD_NAME,
                    parameterTypeToArg = mapOf(Context::class.java to MSDK.application)
                ) as Int?)?.let { resultCode ->
                    val connectionResult = ReflectUtils.getClass(CONNECTION_RESULT_CLASS_NAME).let { connectionResultClass ->
                        ReflectUtils.newInstance(connectionResultClass, mapOf(Int::class.java to resultCode))
                    }!!
                    ReflectUtils.callMethod(connectionResult, methodName = IS_SUCCESS_METHOD_NAME) as Boolean?
                }
            }
                .takeIf { it is Result.Success }
                ?.let {
                    // A null isSuccess answer is treated like a missing class. For example, with
                    // ignoreReflectedError true, null gives SUCCESS. A false answer maps to null,
                    // so it reaches the Failure whatever the flag says.
                    when ((it as Result.Success<Boolean?>).data) {
                        null -> InactiveProxy().getServiceState(ignoreReflectedError)
                        true -> Result.SUCCESS
                        false -> null
                    }
                }
                ?: Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Google Play Service is unavailable"))
        }
    }

    private class InactiveProxy : GooglePlayServiceAvailability {
        override fun getServiceState(ignoreReflectedError: Boolean): Result<String> {
            return if (ignoreReflectedError) {
                Result.SUCCESS
            } else {
                Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Class Not Found"))
            }
        }
    }
}
