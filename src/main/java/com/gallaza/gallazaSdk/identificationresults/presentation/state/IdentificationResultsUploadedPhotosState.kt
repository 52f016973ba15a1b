/*
 * status is a var, so an entry can move from LOADING to SUCCESS or ERROR in place, and its
 * data-class equality and hash change along with it.
 */
package com.gallaza.gallazaSdk.identificationresults.presentation.state

/**
 * The upload state of one step's photo.
 */
data class IdentificationResultsUploadedPhotosState(
    val step: String,
    var status: IdentificationResultsStatus
) {
    enum class IdentificationResultsStatus {
        LOADING,
        SUCCESS,
        ERROR
    }
}
