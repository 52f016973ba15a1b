/*
 * Returns an unbuilt Fotoapparat builder that renders into the given view, adds a focus view only
 * when one is present, and routes frames to the processor and camera errors to the handler.
 */
package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

import android.app.Activity
import io.fotoapparat.Fotoapparat
import io.fotoapparat.FotoapparatBuilder
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

object FotoapparatFactory {
    /**
     * The cast requires the processor to also implement Fotoapparat's FrameProcessor, as
     * DocumentFrameProcessor does; any other implementation throws ClassCastException.
     */
    fun createBuilder(
        activity: Activity,
        cameraView: CameraView,
        focusView: FocusView?,
        frameProcessor: FrameProcessor,
        errorHandler: (CameraException) -> Unit
    ): FotoapparatBuilder = Fotoapparat.with(activity)
        .into(cameraView)
        .apply { focusView?.let { focusView(it) } }
        .frameProcessor(frameProcessor as io.fotoapparat.preview.FrameProcessor)
        .cameraErrorCallback(errorHandler)
}
