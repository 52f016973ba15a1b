/*
 * Process-wide relay of flow events to the host's listener, set through
 * GallazaController.setUserFlowListener. A new listener replaces the old one, and with none set
 * every event is dropped.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

/**
 * Tells the host's listener, when it set one, how the user goes through the flow.
 */
object GallazaUserFlowController {
    var listener: GallazaUserFlowListener? = null

    fun onIssuingCountrySelected(country: String) {
        listener?.onIssuingCountrySelected(country)
    }

    fun onDocumentSelected(documentType: String) {
        listener?.onDocumentSelected(documentType)
    }

    fun onPhotosUploaded(uploaded: Boolean) {
        listener?.onPhotosUploaded(uploaded)
    }

    /**
     * This is separate from GallazaCallbackControllerAfterSDKCloses.onProcessingStarted, so a host
     * must register with both to hear both.
     */
    fun onProcessingStarted(started: Boolean) {
        listener?.onProcessingStarted(started)
    }
}

interface GallazaUserFlowListener {
    fun onIssuingCountrySelected(country: String)

    fun onDocumentSelected(documentType: String)

    fun onPhotosUploaded(uploaded: Boolean)

    fun onProcessingStarted(started: Boolean)
}
