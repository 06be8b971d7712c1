/*
 * Signs out of Google Sign-In by suspending until the sign-out task completes.
 */
package com.ixtefen.sdk.android.login.google

import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Signs out of Google Sign-In; true when the sign-out went through.
 */
internal class GoogleUnAuthHandler(private val client: GoogleSignInClient) : LoginUnAuthHandler {
    /**
     * A failed or cancelled task gives false. Cancelling the coroutine does not stop the sign-out.
     */
    override suspend fun unAuthorize(): Boolean = suspendCancellableCoroutine { continuation ->
        client.signOut().addOnCompleteListener { continuation.resume(it.isSuccessful) }
    }
}
