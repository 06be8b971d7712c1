package com.ixtefen.sdk.android.permission

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * A screen without views that asks for runtime permissions (Android 6+) on behalf of any
 * activity, which need not be a ComponentActivity (a game's is not), and hands the answers to the
 * waiting callback.
 */
internal class PermissionRequestActivity : Activity() {

    private val permissions: Array<String> get() = intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: emptyArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A screen recreated while the system asks is still waiting for that answer.
        if (savedInstanceState == null) {
            requestPermissions(permissions, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request comes back empty: then nothing is granted.
        val results = this.permissions.map { permission ->
            val index = permissions.indexOf(permission)
            PermissionResult(permission, grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED)
        }
        callbacks.remove(intent.getIntExtra(EXTRA_REQUEST_ID, 0))?.invoke(results)
        finish()
    }

    companion object {
        private const val EXTRA_PERMISSIONS = "permissions"
        private const val EXTRA_REQUEST_ID = "requestId"
        private const val REQUEST_CODE = 1

        private val callbacks = mutableMapOf<Int, (List<PermissionResult>?) -> Unit>()
        private var lastRequestId = 0

        fun start(activity: Activity, permissions: Array<String>, callback: (List<PermissionResult>?) -> Unit) {
            val requestId = ++lastRequestId
            callbacks[requestId] = callback
            activity.startActivity(
                Intent(activity, PermissionRequestActivity::class.java)
                    .putExtra(EXTRA_PERMISSIONS, permissions)
                    .putExtra(EXTRA_REQUEST_ID, requestId)
            )
        }
    }
}
