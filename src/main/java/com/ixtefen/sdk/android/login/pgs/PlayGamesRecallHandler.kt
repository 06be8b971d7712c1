/*
 * Saves the SDK's current access token to Play Games recall storage and reads stored tokens back,
 * with both paths gated by a Google Play services state check. Each path chains Result values with
 * flatMap, so the first failure skips every later step and becomes the returned value. Recall
 * access first needs a Play Games sign-in, which getRecallSessionId runs before it requests a
 * session id. Play Games task callbacks are turned into suspend results through
 * suspendCancellableCoroutine and resumeIfActive. The Activity passed in backs every Play Games
 * client the class creates.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.pgs.api.PlayGamesApi
import com.ixtefen.sdk.android.login.pgs.model.RecallToken
import com.ixtefen.sdk.android.login.pgs.model.SaveTokenResponse
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.android.gms.games.PlayGames
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class PlayGamesRecallHandler(
    private val activity: Activity
) {

    suspend fun saveToken(): Result<String> {
        return GooglePlayServiceChecker.getServiceState()
            .flatMap { obtainActiveToken() }
            .flatMap { saveTokenToPGS(it.accessToken) }
            .flatMap {
                // A response counts as failed when resultCode is nonzero or error text is present;
                // for example, code 3 with error "x" gives the message "3 ,x".
                if (it.resultCode != 0 || it.error.isNotEmpty()) {
                    val msg = "${it.resultCode} ," + it.error
                    Result.Failure(CommonError.SERVER_ERROR.withCauseMessage(msg))
                } else Result.SUCCESS
            }
    }

    suspend fun retrieveTokens(): Result<List<RecallToken>> {
        return GooglePlayServiceChecker.getServiceState()
            .flatMap { getRecallSessionId() }
            .flatMap { PlayGamesApi.retrieveTokens(it, MetaDataProvider.appId) }
            .map { list ->
                list.asSequence()
                    .filter { it.isValid() }
                    .map { RecallToken(it) }
                    .toList()
            }.flatMap {
                // Filtering out invalid entries can leave an empty list even when the API returned
                // tokens, and that case becomes INVALID_TOKEN rather than an empty success.
                if (it.isEmpty()) Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("no token found")) else Result.Success(it)
            }
    }

    private suspend fun getRecallSessionId(): Result<String> {
        val signInResult = signIn()
        // A sign-in failure is returned unchanged, so the recall request is never made for a
        // player who is not signed in.
        if (signInResult is Result.Failure) {
            return signInResult
        }

        return suspendCancellableCoroutine { continuation ->
            val client = PlayGames.getRecallClient(activity)

            client.requestRecallAccess().addOnCompleteListener { task ->
                val result = if (task.isSuccessful && task.result.sessionId.isNotEmpty()) {
                    Result.Success(task.result.sessionId)
                } else {
                    val err = LoginError.ACCESS_TOKEN_INVALID_GRANT
                    // The fixed text is used when the task carries no exception, such as a
                    // successful task with an empty session id.
                    val msg = task.exception?.localizedMessage ?: "get RecallId failed"
                    Result.Failure(err.withCauseMessage(msg))
                }
                continuation.resumeIfActive(result)
            }
        }
    }

    private suspend fun signIn(): Result<String> {
        return suspendCancellableCoroutine { continuation ->
            val client = PlayGames.getGamesSignInClient(activity)
            val task = client.signIn()
            task.addOnCompleteListener { signInTask ->
                if (signInTask.isSuccessful && signInTask.result.isAuthenticated) {
                    continuation.resumeIfActive(Result.SUCCESS)
                } else {
                    val cause = CommonError.UNKNOWN_ERROR.withCause(signInTask.exception)
                    continuation.resumeIfActive(Result.Failure(cause))
                }
            }
        }
    }

    /**
     * Each save requests its own recall session, which includes a fresh sign-in call.
     */
    private suspend fun saveTokenToPGS(accessToken: String): Result<SaveTokenResponse> {
        return getRecallSessionId().flatMap { recallId ->
            PlayGamesApi.saveToken(accessToken, recallId)
        }
    }

    /**
     * Only queries the current authentication state, without calling signIn, and maps the outcome
     * the same way signIn does.
     */
    suspend fun checkSignInState(): Result<String> {
        return suspendCancellableCoroutine { continuation ->
            val client = PlayGames.getGamesSignInClient(activity)
            val task = client.isAuthenticated()
            task.addOnCompleteListener { authTask ->
                if (authTask.isSuccessful && authTask.result.isAuthenticated) {
                    continuation.resumeIfActive(Result.SUCCESS)
                } else {
                    val cause = CommonError.UNKNOWN_ERROR.withCause(authTask.exception)
                    continuation.resumeIfActive(Result.Failure(cause))
                }
            }
        }
    }
}

// Resumes only while the coroutine is still waiting; a late or repeated callback is ignored.
private fun <T> CancellableContinuation<T>.resumeIfActive(value: T) {
    // The isActive check skips continuations that were cancelled or already resumed, and the catch
    // covers the case where that state changes between the check and resume.
    if (isActive) {
        try {
            resume(value)
        } catch (e: IllegalStateException) {
        }
    }
}
