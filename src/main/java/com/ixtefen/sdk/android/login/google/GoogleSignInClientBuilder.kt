/*
 * Builds the Google Sign-In client for GoogleAuthHandler, or returns a Failure when the Play
 * services check fails. GoogleAuthHandler treats that Failure as the signal to switch to the web
 * sign-in flow.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

internal class GoogleSignInClientBuilder(private val activity: Activity) {

    fun build(): Result<GoogleSignInClient> {
        val playServiceResult = GooglePlayServiceChecker.getServiceState()
        if (playServiceResult is Result.Failure) {
            // The error is logged here and then passed on unchanged.
            Logger.w(playServiceResult.error.localizedMessage)
            return Result.Failure(playServiceResult.error)
        }

        // On top of default sign-in it requests the email and an ID token for the client ID from
        // app metadata; that ID token is what GoogleAuthHandler later exchanges.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(MetaDataProvider.getGoogleClientId())
                .requestEmail()
                .build()

        return Result.Success(GoogleSignIn.getClient(activity, gso))
    }
}
