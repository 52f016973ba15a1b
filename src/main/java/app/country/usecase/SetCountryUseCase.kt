package app.country.usecase

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.gallazaSdk.core.utils.RxJavaUtils
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import app.api.ApiService
import app.error.usecase.HandleErrorUseCase
import app.identification.session.SessionView
import io.reactivex.disposables.CompositeDisposable

class SetCountryUseCase(
    private val apiService: ApiService,
    private val errorUseCase: HandleErrorUseCase,
    private val sessionStore: SessionView,
    private val rxJavaUtils: RxJavaUtils
) {

    /**
     * Shows loading before the call; the server error is left to errorUseCase, which must also
     * clear or replace the loading state.
     */
    fun setCountry(countrySetRequest: CountrySetRequest, compositeDisposable: CompositeDisposable) {
        sessionStore.showLoading()

        val countryResponse = apiService.setCountry(countrySetRequest)

        compositeDisposable.add(
            countryResponse
                .retryWhenError(5, 1L, false)
                .subscribeOn(rxJavaUtils.requests)
                .observeOn(rxJavaUtils.callbacks)
                .subscribe({
                    // The flow controller hears of the country only after the server accepts it,
                    // and capture is shown only then.
                    GallazaUserFlowController.onIssuingCountrySelected(countrySetRequest.country)
                    resetSession()
                }, {
                    errorUseCase.handle(it)
                })
        )
    }

    private fun resetSession() {
        sessionStore.showCapture()
    }
}
