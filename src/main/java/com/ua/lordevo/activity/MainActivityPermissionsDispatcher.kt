/*
 * Gates MainActivity's camera screen behind the CAMERA runtime permission.
 * showCameraWithPermissionCheck shows the camera at once when the permission is held, hands a
 * rationale request object to the activity when one should be explained, and otherwise asks the
 * system directly. The activity must forward system results to onRequestPermissionsResult, which
 * turns the answer into showCamera, onCameraDenied or onCameraNeverAskAgain. REQUEST_SHOWCAMERA
 * ties each request to its result.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.ua.lordevo.activity

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

internal const val REQUEST_SHOWCAMERA = 0

@JvmField
internal val PERMISSION_SHOWCAMERA = arrayOf("android.permission.CAMERA")

/**
 * Adds permission dispatcher methods to MainActivity.
 * Permission dispatcher will handle camera permission for camera scanner.
 */
fun MainActivity.showCameraWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SHOWCAMERA)) {
        showCamera()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this,
                *PERMISSION_SHOWCAMERA)) {
            showRationaleForCamera(MainActivityShowCameraPermissionRequest(this))
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_SHOWCAMERA,
                REQUEST_SHOWCAMERA)
        }
    }
}

fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SHOWCAMERA -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showCamera()
            } else {
                // A denial with no rationale left to show means the user chose not to be asked
                // again.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this,
                        *PERMISSION_SHOWCAMERA)) {
                    onCameraNeverAskAgain()
                } else {
                    onCameraDenied()
                }
            }
        }
    }
}
