/*
 * Wraps the fragment's runtime permission API for the camera. It checks, requests (recording the
 * request in PermissionsStore first), and maps the result callback to a CameraPermissionResult.
 * The fragment must forward onRequestPermissionsResult here, and the request code links the answer
 * to this request.
 */
package com.gallaza.gallazaSdk.sharedcamerasession.domain

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraPermissionResult

/**
 * Asks for the camera permission for a screen and reads the answer.
 */
class PermissionsDelegateUtil(private val fragment: Fragment, private val permissionsStore: PermissionsStore) {

    /**
     * requireContext throws if the fragment is not attached, so call this only while it is
     * attached.
     */
    fun hasPermissions(): Boolean =
        ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun requestCameraPermission() {
        // Recorded before the dialog appears, whatever the answer turns out to be.
        permissionsStore.setRequested(Manifest.permission.CAMERA)
        @Suppress("DEPRECATION")
        fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
    }

    /**
     * Branch order matters: a foreign request code is checked first, and an empty grant array
     * means no answer was given. After a denial, a rationale of true means the user may be asked
     * again. For example, code 10 with a denied grant and a rationale of false gives
     * DeniedPermanently.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): CameraPermissionResult =
        when {
            requestCode != CAMERA_REQUEST_CODE -> CameraPermissionResult.Ignored
            grantResults.isEmpty() -> CameraPermissionResult.RequestAgain
            grantResults[0] == PackageManager.PERMISSION_GRANTED -> CameraPermissionResult.Granted
            fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> CameraPermissionResult.Denied
            else -> CameraPermissionResult.DeniedPermanently
        }

    companion object {
        /**
         * Only results carrying this code are handled; every other code is Ignored.
         */
        const val CAMERA_REQUEST_CODE = 10
    }
}
