/*
 * Photo requests queue up as one-shot listeners. On the analysis thread, each frame drains the
 * queue, is converted to a bitmap once, and goes with its rotation to every waiting listener.
 */
package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * CameraX's analyser: the next analysed frame goes to the listeners waiting for a photo.
 */
class CustomDocumentImageAnalyser(private val context: Context?) : ImageAnalysis.Analyzer {
    private val listeners = mutableListOf<OnImageCapturedListener>()

    fun captureImage(listener: OnImageCapturedListener) {
        synchronized(listeners) { listeners += listener }
    }

    override fun analyze(image: ImageProxy) {
        // Copying and clearing under the lock means each request is answered by exactly one frame,
        // and new requests can arrive while listeners run.
        val waiting = synchronized(listeners) { listeners.toList().also { listeners.clear() } }
        if (waiting.isNotEmpty()) {
            val bitmap = image.toBitmap()
            waiting.forEach { it.onImageCaptured(bitmap, image.imageInfo.rotationDegrees) }
        }
        // Every frame must be closed, because CameraX delivers no further frames until the current
        // ImageProxy is closed.
        image.close()
    }

    interface OnImageCapturedListener {
        fun onImageCaptured(bitmap: Bitmap, rotation: Int)
    }
}
