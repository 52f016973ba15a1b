/*
 * Shared holder: polling saves final results here, and CallbacksHandlingUseCase reads the saved
 * result and publishes it through authenticationResultLive. shouldReturnError is true only for
 * SERVER_ERROR; NETWORK_ERROR, CAMERA_ERROR and every other type give false.
 */
package app.results.processing.status

import androidx.lifecycle.MutableLiveData
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorType

/**
 * Keeps the session's result once there is one, and publishes the result to return.
 */
class StoreIdentificationCallbackStatus {
    val authenticationResultLive = MutableLiveData<AuthenticationResultResponseInternal>()
    /**
     * Null until the first save; each later save overwrites it.
     */
    private var savedResponse: AuthenticationResultResponseInternal? = null

    fun savedResponse(): AuthenticationResultResponseInternal? = savedResponse

    fun saveResponse(response: AuthenticationResultResponseInternal) {
        savedResponse = response
    }

    /**
     * The server's refusal is final and returns at once; a network failure may still pass.
     */
    fun shouldReturnError(error: GallazaErrorResponse): Boolean = error.errorType == GallazaErrorType.SERVER_ERROR
}
