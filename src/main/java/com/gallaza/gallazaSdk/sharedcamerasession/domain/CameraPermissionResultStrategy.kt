/*
 * A single callback for the case where the camera permission has been granted.
 */
package com.gallaza.gallazaSdk.sharedcamerasession.domain

interface CameraPermissionResultStrategy {
    fun onPermissionGranted()
}
