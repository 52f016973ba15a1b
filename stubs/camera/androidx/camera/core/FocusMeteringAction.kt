// Stand-in for CameraX's androidx.camera.core.FocusMeteringAction, used because CameraX is not available here.
package androidx.camera.core

class FocusMeteringAction private constructor(val point: MeteringPoint) {
    /**
     * Flags and auto-cancel are ignored; CameraX's action keeps both.
     */
    class Builder(private val point: MeteringPoint, flags: Int) {
        fun disableAutoCancel(): Builder = this
        fun build(): FocusMeteringAction = FocusMeteringAction(point)
    }

    companion object {
        const val FLAG_AF = 1
    }
}
