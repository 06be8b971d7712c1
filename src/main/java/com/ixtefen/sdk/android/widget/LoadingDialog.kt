package com.ixtefen.sdk.android.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.ProgressBar
import com.ixtefen.sdk.android.MSDK

/**
 * A spinner over the screen while the SDK waits; shown only when the configs enable the loading
 * indicator (MSDKConfigs.Builder.setLoadingIndicatorEnable).
 */
class LoadingDialog(activity: Activity) : BaseDialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(ProgressBar(context))
    }

    override fun show() {
        if (MSDK.getConfigs().loadingIndicatorEnable) {
            super.show()
        }
    }
}
