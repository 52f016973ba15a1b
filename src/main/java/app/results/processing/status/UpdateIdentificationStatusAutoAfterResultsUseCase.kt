/*
 * Overwrites the kept result with one that has a status only; DENIED, for example, is later handed
 * on as DENIED with no retake steps.
 */
package app.results.processing.status

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus

class UpdateIdentificationStatusAutoAfterResultsUseCase(
    private val storeIdentificationCallbackStatus: StoreIdentificationCallbackStatus
) {
    fun updateStatus(status: AutoIdentificationStatus) {
        storeIdentificationCallbackStatus.saveResponse(AuthenticationResultResponseInternal(status))
    }
}
