// Stand-in for CameraX's androidx.camera.core.ImageCapture, used because CameraX is not available here.
package androidx.camera.core

import android.net.Uri
import com.gallaza.stub.camera.StubCameraDevice
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {
    @Volatile internal var bound = false

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val isBound = bound
        executor.execute {
            if (!isBound) {
                callback.onError(ImageCaptureException("Not bound to a valid Camera", null))
                return@execute
            }
            try {
                // Writes a fixed 1080 by 1920 JPEG instead of a camera frame.
                options.file.writeBytes(StubCameraDevice.jpeg(1080, 1920))
            } catch (e: Exception) {
                callback.onError(ImageCaptureException("Failed to write the image to ${options.file}", e))
                return@execute
            }
            callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
        }
    }

    class OutputFileOptions(val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /**
     * Settings are ignored here; CameraX applies them.
     */
    class Builder {
        fun setTargetAspectRatio(aspectRatio: Int): Builder = this
        fun setTargetRotation(rotation: Int): Builder = this
        fun setCaptureMode(captureMode: Int): Builder = this
        fun build(): ImageCapture = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
