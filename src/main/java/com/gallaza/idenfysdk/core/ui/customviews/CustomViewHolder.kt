/*
 * The caller sets the frame rectangle in view coordinates. onDraw then shades the four bands
 * around the frame and strokes its border.
 */
package com.gallaza.idenfysdk.core.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The camera overlay: the preview is dimmed around the photo frame.
 */
class CustomViewHolder(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val frame = RectF()
    /**
     * An alpha of 140 out of 255 dims the preview by about 55%.
     */
    private val dimPaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = Color.WHITE
    }

    /**
     * Only stores the values; call invalidate afterwards so the change appears on screen.
     */
    fun setValuesForRectangle(left: Int, top: Int, right: Int, bottom: Int, isDesignV2: Boolean) {
        frame.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        framePaint.color = if (isDesignV2) Color.YELLOW else Color.WHITE
    }

    override fun onDraw(canvas: Canvas) {
        // Until a frame is set the rectangle is empty, so nothing is drawn, not even the dimming.
        if (frame.isEmpty) return
        // The top and bottom bands span the full width, while the side bands cover only the
        // frame's height, so no area is shaded twice.
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top, dimPaint)
        canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), dimPaint)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, dimPaint)
        canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, dimPaint)
        canvas.drawRect(frame, framePaint)
    }
}
