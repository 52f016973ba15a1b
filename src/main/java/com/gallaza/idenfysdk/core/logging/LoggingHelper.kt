package com.gallaza.idenfysdk.core.logging

import android.util.Log

object LoggingHelper {
    private const val CALLBACKS_TAG = "GallazaCallbacks"

    fun logSDKCallbacks(message: String) {
        Log.d(CALLBACKS_TAG, message)
    }

    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }
}
