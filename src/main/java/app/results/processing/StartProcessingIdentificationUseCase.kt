/*
 * Wraps the token in a TokenRequest and returns the server call unsubscribed, so the caller
 * decides when it is sent and on which scheduler.
 */
package app.results.processing

import app.network.ApiService
import com.gallaza.gallazaSdk.identificationresults.domain.models.IdentificationProcessingResult
import com.gallaza.idenfysdk.core.networking.models.requestBodies.TokenRequest
import io.reactivex.Single

class StartProcessingIdentificationUseCase(private val apiService: ApiService) {
    fun startProcessing(token: String): Single<IdentificationProcessingResult> =
        apiService.startProcessing(TokenRequest(token))
}
