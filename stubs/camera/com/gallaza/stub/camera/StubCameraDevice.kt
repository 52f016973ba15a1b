// Stand-in for the camera hardware behind the CameraX and Fotoapparat stand-ins, used because those libraries are not available here.
package com.gallaza.stub.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File

object StubCameraDevice {
    var torchOn = false
    var lensFacing = 1 // 1 back, 0 front
    var focusMode: String = "continuous"
    var lastFocusPoint: Pair<Float, Float>? = null
    var cameraXSupported = true

    fun frame(width: Int, height: Int): Bitmap {
        val path = System.getProperty("gallaza.camera.image")
        if (path != null && File(path).canRead()) {
            BitmapFactory.decodeFile(path)?.let { return it }
        }
        val (w, h) = if (width == 0 || height == 0) 640 to 480 else maxOf(width, 1) to maxOf(height, 1)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
    }

    fun jpeg(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        frame(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /** Calls [onFrame] on the main looper every 100 ms while running. */
    class FrameLoop(private val onFrame: () -> Unit) {
        private val handler = Handler(Looper.getMainLooper())
        private val tick = object : Runnable {
            override fun run() {
                if (!running) return
                handler.postDelayed(this, 100) // posted first, so stop() inside onFrame removes it
                onFrame()
            }
        }

        @Volatile
        var running = false
            private set

        /** Starts, or restarts the 100 ms timer when already running. */
        fun start() {
            running = true
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, 100)
        }

        fun stop() {
            running = false
            handler.removeCallbacks(tick)
        }
    }
}
