/*
 * Builds the CameraX use cases and the lens selector, each with the target rotation the caller
 * passes. Preview and analysis target an exact resolution, while capture targets an aspect ratio.
 */
package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview

object CameraXUseCaseFactory {
    fun createPreview(size: Size, aspectRatio: Int, rotation: Int): Preview =
        Preview.Builder().setTargetResolution(size).setTargetRotation(rotation).build()

    /**
     * Keeping only the latest frame drops any frames the analyser is too slow to handle, so a
     * photo request gets a current frame instead of a queued one.
     */
    fun createImageAnalysis(size: Size, aspectRatio: Int, rotation: Int): ImageAnalysis =
        ImageAnalysis.Builder()
            .setTargetResolution(size)
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

    /**
     * Minimising latency favours a quick shutter response over image quality.
     */
    fun createImageCapture(aspectRatio: Int, rotation: Int): ImageCapture =
        ImageCapture.Builder()
            .setTargetAspectRatio(aspectRatio)
            .setTargetRotation(rotation)
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()

    /**
     * lensFacing is one of CameraSelector's LENS_FACING constants.
     */
    fun createCameraSelector(lensFacing: Int): CameraSelector =
        CameraSelector.Builder().requireLensFacing(lensFacing).build()
}
