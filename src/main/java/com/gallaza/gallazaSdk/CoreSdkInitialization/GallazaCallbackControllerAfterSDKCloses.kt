/*
 * Process-wide holder of the host's after-close callbacks, set through
 * GallazaController.setCallbacksAfterSDKCloses. Each new setting replaces the previous one, and
 * with none set every call is dropped silently.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse

/**
 * Tells the host's callbacks, when it set them, what happens once the SDK has closed.
 */
object GallazaCallbackControllerAfterSDKCloses {
    /**
     * Null by default, so nothing is reported until the host sets it.
     */
    var callbacks: GallazaCallbacksAfterSDKCloses? = null

    fun onProcessingStarted(started: Boolean) {
        callbacks?.onProcessingStarted(started)
    }

    fun onIdentificationResult(result: AuthenticationResultResponse) {
        callbacks?.onIdentificationResult(result)
    }
}

interface GallazaCallbacksAfterSDKCloses {
    fun onProcessingStarted(started: Boolean)

    fun onIdentificationResult(result: AuthenticationResultResponse)
}
