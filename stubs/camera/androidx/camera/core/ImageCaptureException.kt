// Stand-in for CameraX's androidx.camera.core.ImageCaptureException, used because CameraX is not available here.
package androidx.camera.core

/**
 * Carries no error code, unlike CameraX's.
 */
class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
