// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider, used because CameraX is not available here.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.gallaza.stub.camera.StubCameraDevice
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.RejectedExecutionException

class ProcessCameraProvider private constructor(private val app: Context) {
    private val bindings = mutableListOf<List<UseCase>>()
    private val loop = StubCameraDevice.FrameLoop { deliverFrames() }

    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera {
        if (!StubCameraDevice.cameraXSupported) throw IllegalStateException("CameraX is not supported on this device")
        StubCameraDevice.lensFacing = cameraSelector.lensFacing
        val cases = useCases.filterNotNull()
        val lifecycle = lifecycleOwner.lifecycle
        if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
            bindings.add(cases)
            cases.filterIsInstance<ImageCapture>().forEach { it.bound = true }
            cases.filterIsInstance<Preview>().forEach { it.surfaceProvider?.onSurfaceRequested() }
            lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        source.lifecycle.removeObserver(this)
                        unbind(cases)
                    }
                }
            })
            if (!loop.running) loop.start()
        }
        return StubCamera
    }

    @Synchronized
    fun unbindAll() {
        bindings.toList().forEach { unbind(it) }
    }

    @Synchronized
    private fun unbind(cases: List<UseCase>) {
        if (!bindings.remove(cases)) return
        cases.filterIsInstance<ImageCapture>().forEach { it.bound = false }
        if (bindings.isEmpty()) loop.stop()
    }

    @Synchronized
    private fun deliverFrames() {
        for (analysis in bindings.flatten().filterIsInstance<ImageAnalysis>()) {
            val executor = analysis.executor ?: continue
            val analyzer = analysis.analyzer ?: continue
            val image = ImageProxy(StubCameraDevice.frame(1080, 1920), 0)
            try {
                executor.execute { analyzer.analyze(image) }
            } catch (_: RejectedExecutionException) {
                // The analysis executor was shut down; the frame is dropped.
            }
        }
    }

    private object StubCamera : Camera {
        override val cameraControl: CameraControl = object : CameraControl {
            override fun enableTorch(torch: Boolean) {
                StubCameraDevice.torchOn = torch
            }

            override fun startFocusAndMetering(action: FocusMeteringAction) {
                StubCameraDevice.lastFocusPoint = action.point.x to action.point.y
            }
        }
    }

    companion object {
        private var instance: ProcessCameraProvider? = null

        /** One provider per application; a new application (as in each Robolectric test) drops the old bindings. */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val app = context.applicationContext ?: context
            val provider = synchronized(this) {
                instance?.takeIf { it.app === app }
                    ?: ProcessCameraProvider(app).also { instance?.unbindAll(); instance = it }
            }
            return Futures.immediateFuture(provider)
        }
    }
}
