// Stand-in for the liveness module, the maker's separate library, which is not available here: it
// runs a liveness session on the stand-in camera's frames and reports its states.
package com.gallaza.idenfyliveness

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.gallaza.stub.camera.StubCameraDevice
import java.security.MessageDigest

object IdenfyLiveness {
    /** Whether the host app integrated the module; a test sets it false to run without it. */
    var integrated = true

    fun isModuleAvailable(): Boolean = integrated

    /** Prepares the module for a session: true with the session's id once it is ready. */
    fun initialize(token: String, callback: (Result<Pair<Boolean, String>>) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            callback(if (integrated) Result.Success(true to "liveness-$token") else Result.Error(IllegalStateException("not integrated")))
        }
    }

    fun startSession(listener: LivenessListener): LivenessSession = LivenessSession(listener).also { it.start() }
}

interface LivenessListener {
    fun onStarted()

    fun onStopped()

    fun onSucceeded(faceScan: String)

    fun onFailed(reason: String)
}

/**
 * Looks at three of the camera's frames, 100 ms apart: a lit face passes and gives a face scan
 * (a digest of the frames); a dark camera fails.
 */
class LivenessSession(private val listener: LivenessListener) {
    private val handler = Handler(Looper.getMainLooper())
    private val frames = mutableListOf<Bitmap>()
    private var running = false

    fun start() {
        running = true
        listener.onStarted()
        handler.postDelayed(::takeFrame, FRAME_INTERVAL_MS)
    }

    private fun takeFrame() {
        if (!running) return
        frames += StubCameraDevice.frame(FRAME_WIDTH, FRAME_HEIGHT)
        if (frames.size < FRAMES) {
            handler.postDelayed(::takeFrame, FRAME_INTERVAL_MS)
            return
        }
        running = false
        val digest = MessageDigest.getInstance("SHA-256")
        var brightness = 0L
        var channels = 0L
        frames.forEach { frame ->
            val pixels = IntArray(frame.width * frame.height).also { frame.getPixels(it, 0, frame.width, 0, 0, frame.width, frame.height) }
            pixels.forEach { brightness += (it shr 16 and 0xFF) + (it shr 8 and 0xFF) + (it and 0xFF) }
            channels += 3L * pixels.size
            digest.update(pixels.joinToString(",").toByteArray())
        }
        val meanBrightness = brightness / channels
        if (meanBrightness >= MIN_BRIGHTNESS) {
            listener.onSucceeded(digest.digest().joinToString("") { "%02x".format(it) })
        } else {
            listener.onFailed("too dark to see a face")
        }
    }

    fun stop() {
        if (!running) return
        running = false
        handler.removeCallbacksAndMessages(null)
        listener.onStopped()
    }

    private companion object {
        const val FRAMES = 3
        const val FRAME_WIDTH = 48
        const val FRAME_HEIGHT = 64
        const val FRAME_INTERVAL_MS = 100L
        const val MIN_BRIGHTNESS = 16
    }
}
