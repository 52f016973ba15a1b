/*
 * Shares one agreement state through the companion instance for agreement screens to start from,
 * and logs the state a screen shows.
 */
package sdk.internal.feature.initialagreement.tracking

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import sdk.internal.feature.initialagreement.state.AgreementUiState

/**
 * Holds the agreement state that the session starts the screens with, and records each time an
 * agreement screen shows.
 */
class AgreementTracker {
    val uiStateLiveData = MutableLiveData<AgreementUiState>()

    /**
     * Logs only the value the LiveData holds at call time; later changes to it are not logged.
     */
    fun trackScreen(state: LiveData<AgreementUiState>) {
        LoggingHelper.logInfo(TAG, "agreement screen shown: ${state.value}")
    }

    companion object {
        private const val TAG = "AgreementTracker"

        val instance = AgreementTracker()
    }
}
