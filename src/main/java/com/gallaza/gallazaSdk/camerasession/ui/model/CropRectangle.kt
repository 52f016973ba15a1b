package com.gallaza.gallazaSdk.camerasession.ui.model

/**
 * The photo frame, in the preview's pixels.
 */
data class CropRectangle(val left: Int, val top: Int, val right: Int, val bottom: Int)
