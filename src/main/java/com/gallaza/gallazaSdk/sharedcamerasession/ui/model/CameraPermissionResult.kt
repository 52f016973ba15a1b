/*
 * The outcome of a camera permission request as PermissionsDelegateUtil maps it from the system's
 * answer.
 */
package com.gallaza.gallazaSdk.sharedcamerasession.ui.model

sealed class CameraPermissionResult {
    object Granted : CameraPermissionResult()

    /** The request was interrupted before the user answered. */
    object RequestAgain : CameraPermissionResult()

    /**
     * Refused, but the system still allows asking again.
     */
    object Denied : CameraPermissionResult()

    /** Not an answer to the camera request. */
    object Ignored : CameraPermissionResult()

    /** Denied with "don't ask again": the system will not ask any more. */
    object DeniedPermanently : CameraPermissionResult()
}
