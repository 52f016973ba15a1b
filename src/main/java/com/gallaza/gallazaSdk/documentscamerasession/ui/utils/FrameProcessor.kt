/*
 * Common interface over the camera libraries: a listener asks once and receives one frame's
 * bitmap, its orientation and the library's name.
 */
package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

import android.graphics.Bitmap

/**
 * Hands the camera's next frame to whoever asked for a photo.
 */
interface FrameProcessor {
    fun takePhoto(listener: OnPhotoTakenListener)

    interface OnPhotoTakenListener {
        fun onPhotoTaken(bitmap: Bitmap, orientation: Int, cameraLibrary: String)
    }
}
