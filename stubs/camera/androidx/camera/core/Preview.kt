// Stand-in for CameraX's androidx.camera.core.Preview, used because CameraX is not available here.
package androidx.camera.core

import android.util.Size

class Preview private constructor() : UseCase() {
    internal var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    fun interface SurfaceProvider {
        /**
         * Takes no SurfaceRequest, unlike CameraX's.
         */
        fun onSurfaceRequested()
    }

    /**
     * Settings are ignored.
     */
    class Builder {
        fun setTargetResolution(resolution: Size): Builder = this
        fun setTargetAspectRatio(aspectRatio: Int): Builder = this
        fun setTargetRotation(rotation: Int): Builder = this
        fun build(): Preview = Preview()
    }
}
