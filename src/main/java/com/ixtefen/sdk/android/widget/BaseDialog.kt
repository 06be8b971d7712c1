/*
 * Base for dialogs that can turn off background dimming and that show only while their host
 * activity is alive, then dismiss themselves when that activity is destroyed.
 */
package com.ixtefen.sdk.android.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.WindowManager
import com.ixtefen.sdk.android.exts.whenDestroy

abstract class BaseDialog(private val context: Context, themeResId: Int = 0) : Dialog(context, themeResId) {

    fun disableDimBackground(): BaseDialog {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return this
    }

    fun showSafely(): BaseDialog {
        (context as? Activity)?.let {
            // A finishing or destroyed activity cannot host the window, so the show is skipped and
            // the dialog is returned unshown.
            if (it.isFinishing || it.isDestroyed) {
                return this
            }
            it.whenDestroy {
                dismiss()
            }
        }
        show()
        return this
    }
}
