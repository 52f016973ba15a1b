// Stand-in for CameraX's androidx.camera.core.CameraSelector, used because CameraX is not available here.
package androidx.camera.core

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        /**
         * Back by default; CameraX's builder filters no lens unless asked.
         */
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int): Builder = apply { this.lensFacing = lensFacing }
        fun build(): CameraSelector = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}
