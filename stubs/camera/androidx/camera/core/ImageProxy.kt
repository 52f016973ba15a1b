// Stand-in for CameraX's androidx.camera.core.ImageProxy, used because CameraX is not available here.
package androidx.camera.core

import android.graphics.Bitmap

class ImageProxy(private val bitmap: Bitmap, rotationDegrees: Int = 0) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height
    val imageInfo: ImageInfo = ImageInfo(rotationDegrees)

    fun toBitmap(): Bitmap = bitmap

    /**
     * Releases nothing; CameraX's close frees the image buffer.
     */
    fun close() {}
}
