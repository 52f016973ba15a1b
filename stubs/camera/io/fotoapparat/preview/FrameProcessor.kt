// Stand-in for Fotoapparat's io.fotoapparat.preview.FrameProcessor, used because Fotoapparat is not available here.
package io.fotoapparat.preview

interface FrameProcessor {
    fun process(frame: Frame)
}
