/*
 * Computes the on-screen frame rectangle for a document of a given shape.
 */
package com.gallaza.idenfysdk.core.ui.uihelpers

import android.graphics.RectF

object CameraDisplayHelpers {
    private const val FRAME_SHARE = 0.9

    /**
     * The largest frame of the given width-to-height ratio that fits, centred, in nine tenths of
     * the view.
     */
    fun getVisibleArea(width: Int, height: Int, aspectRatio: Double): RectF {
        var frameWidth = width * FRAME_SHARE
        var frameHeight = frameWidth / aspectRatio
        // Width is tried first. For a 1000x800 view at ratio 1.5, a width of 900 gives a height of
        // 600, which fits under 720. At ratio 1.0 the height would be 900, over 720, so the height
        // becomes 720 and the width 720.
        if (frameHeight > height * FRAME_SHARE) {
            frameHeight = height * FRAME_SHARE
            frameWidth = frameHeight * aspectRatio
        }
        val left = ((width - frameWidth) / 2).toFloat()
        val top = ((height - frameHeight) / 2).toFloat()
        return RectF(left, top, left + frameWidth.toFloat(), top + frameHeight.toFloat())
    }
}
