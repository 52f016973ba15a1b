/*
 * Thin wrappers over android.util.Log. Callback and lifecycle messages go to fixed tags at debug
 * level, and info messages go to a tag the caller gives.
 */
package com.gallaza.idenfysdk.core.logging

import android.util.Log

object LoggingHelper {
    private const val CALLBACKS_TAG = "GallazaCallbacks"
    private const val LIFECYCLE_TAG = "GallazaLifecycle"

    fun logSDKCallbacks(message: String) {
        Log.d(CALLBACKS_TAG, message)
    }

    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun LogLifecycleInfo(message: String) {
        Log.d(LIFECYCLE_TAG, message)
    }

    fun onDestroyView(screen: String) {
        Log.d(LIFECYCLE_TAG, "onDestroyView $screen")
    }
}
