// Stand-in for Fotoapparat's io.fotoapparat.exception.camera.CameraException, used because Fotoapparat is not available here.
package io.fotoapparat.exception.camera

class CameraException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
