/*
 * Starts each view model from the result of copy() on the tracker's shared agreement state, or
 * from a default state when none is set.
 */
package sdk.internal.feature.initialagreement.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import sdk.internal.feature.initialagreement.state.AgreementUiState
import sdk.internal.feature.initialagreement.tracking.AgreementTracker

class InitialAgreementViewModel : ViewModel() {
    val agreementDataModelLiveData =
        MutableLiveData(AgreementTracker.instance.uiStateLiveData.value?.copy() ?: AgreementUiState())

    /**
     * A null state is stored as is, so observers then receive null.
     */
    fun postAgreementState(state: AgreementUiState?) {
        agreementDataModelLiveData.value = state
    }
}
