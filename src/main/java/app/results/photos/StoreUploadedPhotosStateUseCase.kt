/*
 * Holds one upload state per step of the current session, keyed by step name.
 */
package app.results.photos

import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState.IdentificationResultsStatus
import com.gallaza.idenfysdk.core.models.documentTypeData.CombinedStep

/**
 * Keeps the upload state of each step of the current session.
 */
class StoreUploadedPhotosStateUseCase {
    var photosState: List<IdentificationResultsUploadedPhotosState> = emptyList()
        private set

    fun storeSteps(steps: List<CombinedStep>) {
        // Replaces any earlier list completely, with every step starting as LOADING.
        photosState = steps.map { IdentificationResultsUploadedPhotosState(it.name, IdentificationResultsStatus.LOADING) }
    }

    fun updateStatus(step: String, status: IdentificationResultsStatus) {
        // Changes the shared entry in place. A name that matches no entry changes nothing, and
        // with duplicate names only the first entry changes.
        photosState.firstOrNull { it.step == step }?.status = status
    }
}
