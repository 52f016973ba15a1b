/*
 * Queues photo requests and answers each one with the next Fotoapparat preview frame's bitmap and
 * rotation, tagged with the library name.
 */
package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

import android.app.Activity
import io.fotoapparat.preview.Frame

/**
 * Fotoapparat's frame processor: each frame goes to the listeners waiting for a photo.
 */
class DocumentFrameProcessor(private val activity: Activity?) : FrameProcessor, io.fotoapparat.preview.FrameProcessor {
    private val listeners = mutableListOf<FrameProcessor.OnPhotoTakenListener>()

    override fun takePhoto(listener: FrameProcessor.OnPhotoTakenListener) {
        synchronized(listeners) { listeners += listener }
    }

    override fun process(frame: Frame) {
        // Requests are cleared even when there is no activity, so a frame in that state drops them
        // without an answer.
        val waiting = synchronized(listeners) { listeners.toList().also { listeners.clear() } }
        if (activity == null || waiting.isEmpty()) return
        waiting.forEach { it.onPhotoTaken(frame.bitmap, frame.rotation, CAMERA_LIBRARY) }
    }

    companion object {
        /**
         * Passed as cameraLibrary so receivers can tell which library produced the photo.
         */
        const val CAMERA_LIBRARY = "fotoapparat"
    }
}
