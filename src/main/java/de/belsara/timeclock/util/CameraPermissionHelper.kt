/*
 * Checks and requests the camera permission for an activity. The request uses QRScannerActivity's
 * request code, so the answer reaches that activity's permission callback under this code.
 */
package de.belsara.timeclock.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import de.belsara.timeclock.QRScannerActivity

object CameraPermissionHelper {

    fun hasCameraPermission(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

    fun requestCameraPermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            QRScannerActivity.REQUEST_ID_MULTIPLE_PERMISSIONS
        )
    }
}
