/*
 * Reads the kept result from StoreIdentificationCallbackStatus and routes it according to the
 * host's initialization method.
 */
package app.results.processing.callbacks

import androidx.lifecycle.MutableLiveData
import app.results.processing.status.StoreIdentificationCallbackStatus
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaCallbackControllerAfterSDKCloses
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaInitializationMethod
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus
import sdk.internal.core.logic.mapping.AuthenticationResultMapper

/**
 * Hands the kept result on: as the activity's answer by default (PROCESSING while none is kept
 * yet, as when the SDK closes once processing starts), or to the host's callbacks, after which the
 * SDK closes.
 */
class CallbacksHandlingUseCase(
    private val gallazaSettings: GallazaSettings,
    private val storeIdentificationCallbackStatus: StoreIdentificationCallbackStatus
) {
    /**
     * Only the callback path sets this, and always to true.
     */
    val closeSdkLive = MutableLiveData<Boolean>()

    fun handleCallbacks() {
        val savedResponse = storeIdentificationCallbackStatus.savedResponse()
        // Every method other than DEFAULT takes the callback path.
        if (gallazaSettings.gallazaInitializationMethod == GallazaInitializationMethod.DEFAULT) {
            // With no kept result yet, the host gets a PROCESSING result with no retake steps.
            storeIdentificationCallbackStatus.authenticationResultLive.value =
                savedResponse ?: AuthenticationResultResponseInternal(AutoIdentificationStatus.PROCESSING)
        } else {
            // With no kept result there is no callback at all, but the SDK still closes.
            savedResponse?.let {
                GallazaCallbackControllerAfterSDKCloses.onIdentificationResult(AuthenticationResultMapper().map(it))
            }
            // Observers of closeSdkLive finish the SDK; the DEFAULT path never sets it here.
            closeSdkLive.value = true
        }
    }
}
