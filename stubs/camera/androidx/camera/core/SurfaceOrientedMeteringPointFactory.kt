// Stand-in for CameraX's androidx.camera.core.SurfaceOrientedMeteringPointFactory, used because CameraX is not available here.
package androidx.camera.core

class SurfaceOrientedMeteringPointFactory(private val width: Float, private val height: Float) {
    /** Normalises x and y to 0..1 of the surface; a zero-sized surface gives 0. */
    fun createPoint(x: Float, y: Float): MeteringPoint =
        MeteringPoint(if (width > 0f) x / width else 0f, if (height > 0f) y / height else 0f)
}
