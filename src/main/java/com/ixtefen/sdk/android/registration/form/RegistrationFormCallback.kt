/*
 * Reports the registration form result and dialog show and close events.
 */
package com.ixtefen.sdk.android.registration.form

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult

interface RegistrationFormCallback {

    fun onResult(result: Result<RegistrationFormResult>)

    fun onDialogShown()

    /**
     * Invoked after the showing flag is cleared.
     */
    fun onDialogClosed()
}
