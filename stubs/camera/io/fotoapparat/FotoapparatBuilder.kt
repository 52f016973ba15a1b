// Stand-in for Fotoapparat's io.fotoapparat.FotoapparatBuilder, used because Fotoapparat is not available here.
package io.fotoapparat

import android.content.Context
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

class FotoapparatBuilder internal constructor(private val context: Context) {
    private var view: CameraView? = null
    private var focusView: FocusView? = null
    private var frameProcessor: FrameProcessor? = null
    private var cameraErrorCallback: (CameraException) -> Unit = {}

    fun into(view: CameraView): FotoapparatBuilder = apply { this.view = view }

    fun focusView(view: FocusView): FotoapparatBuilder = apply { focusView = view }

    fun frameProcessor(processor: FrameProcessor): FotoapparatBuilder = apply { frameProcessor = processor }

    fun cameraErrorCallback(callback: (CameraException) -> Unit): FotoapparatBuilder = apply { cameraErrorCallback = callback }

    fun build(): Fotoapparat = Fotoapparat(context, view, focusView, frameProcessor, cameraErrorCallback)
}
