/*
 * Computes a camera crop frame from the view size, the margins and the corner radius.
 */
package app.camera.layout

import com.gallaza.gallazaSdk.camerasession.ui.model.CropRectangle

/**
 * Example: a 1080 by 1920 view with margins 40 and 200 and radius 16 gives 56, 216, 1024 and 1704.
 * The values are not clamped.
 */
class CameraLayoutCalculator {
    /**
     * The frame inside the margins, drawn in from them by the corner radius (out, when negative).
     */
    fun calculateCropRectangle(
        viewWidth: Int,
        viewHeight: Int,
        horizontalMargin: Int,
        verticalMargin: Int,
        cornerRadiusPx: Int
    ) = CropRectangle(
        horizontalMargin + cornerRadiusPx,
        verticalMargin + cornerRadiusPx,
        viewWidth - horizontalMargin - cornerRadiusPx,
        viewHeight - verticalMargin - cornerRadiusPx
    )
}
