package app.results.processing.status

import androidx.lifecycle.MutableLiveData
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal

/**
 * Keeps the session's result once there is one, and publishes the result to return.
 */
class StoreIdentificationCallbackStatus {
    val authenticationResultLive = MutableLiveData<AuthenticationResultResponseInternal>()
    private var savedResponse: AuthenticationResultResponseInternal? = null

    fun savedResponse(): AuthenticationResultResponseInternal? = savedResponse

    fun saveResponse(response: AuthenticationResultResponseInternal) {
        savedResponse = response
    }
}
