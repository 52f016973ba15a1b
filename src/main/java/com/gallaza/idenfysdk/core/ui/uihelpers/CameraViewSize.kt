/*
 * A camera view's width and height.
 */
package com.gallaza.idenfysdk.core.ui.uihelpers

data class CameraViewSize(val width: Int, val height: Int)
