// Stand-in for Fotoapparat's io.fotoapparat.Fotoapparat, used because Fotoapparat is not available here.
package io.fotoapparat

import android.content.Context
import com.gallaza.stub.camera.StubCameraDevice
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.PendingResult
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

class Fotoapparat internal constructor(
    private val context: Context,
    private val view: CameraView?,
    private val focusView: FocusView?,
    private val frameProcessor: FrameProcessor?,
    private val cameraErrorCallback: (CameraException) -> Unit,
) {
    @Volatile private var parameters = CameraParameters(Flash.Off, FocusMode.ContinuousFocusPicture)
    private val loop = StubCameraDevice.FrameLoop { deliverFrame() }

    val currentParameters: PendingResult<CameraParameters>
        get() = PendingResult(parameters)

    fun start() = loop.start()

    fun stop() = loop.stop()

    /** The stand-in device supports every flash and focus mode. */
    fun updateConfiguration(configuration: UpdateConfiguration) {
        configuration.flashMode?.invoke(listOf(Flash.Off, Flash.Torch))?.let { flash ->
            parameters = CameraParameters(flash, parameters.focusMode)
            StubCameraDevice.torchOn = flash == Flash.Torch
        }
        configuration.focusMode?.invoke(listOf(FocusMode.Auto, FocusMode.ContinuousFocusPicture, FocusMode.ContinuousFocusVideo))?.let { focus ->
            parameters = CameraParameters(parameters.flashMode, focus)
            StubCameraDevice.focusMode = if (focus == FocusMode.Auto) "auto" else "continuous"
        }
    }

    private fun deliverFrame() {
        val processor = frameProcessor ?: return
        var width = view?.width ?: 0
        var height = view?.height ?: 0
        if (width <= 0 || height <= 0) {
            width = 640
            height = 480
        }
        processor.process(Frame(Resolution(width, height), StubCameraDevice.frame(width, height), 0))
    }

    companion object {
        @JvmStatic
        fun with(context: Context): FotoapparatBuilder = FotoapparatBuilder(context)
    }
}
