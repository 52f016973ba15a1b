// Stand-in for CameraX's androidx.camera.core.ImageAnalysis, used because CameraX is not available here.
package androidx.camera.core

import android.util.Size
import java.util.concurrent.Executor

class ImageAnalysis private constructor() : UseCase() {
    @Volatile internal var executor: Executor? = null
    @Volatile internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    /**
     * Every setting is ignored, unlike CameraX, which applies resolution, aspect ratio, rotation
     * and backpressure.
     */
    class Builder {
        fun setTargetResolution(resolution: Size): Builder = this
        fun setTargetAspectRatio(aspectRatio: Int): Builder = this
        fun setTargetRotation(rotation: Int): Builder = this
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
