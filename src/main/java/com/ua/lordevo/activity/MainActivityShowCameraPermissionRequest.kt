/*
 * Holds MainActivity weakly while a camera rationale is on screen, so the user's choice later
 * either re-issues the CAMERA request with the dispatcher's request code or reports a denial; both
 * do nothing if the activity is already gone.
 */
package com.ua.lordevo.activity

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class MainActivityShowCameraPermissionRequest internal constructor(target: MainActivity) : PermissionRequest {

    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA,
            REQUEST_SHOWCAMERA)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onCameraDenied()
    }
}
