package app.country.usecase

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.gallazaSdk.core.utils.RxJavaUtils
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import app.network.ApiService
import app.errors.usecase.HandleErrorUseCase
import app.identification.session.SessionView
import io.reactivex.disposables.CompositeDisposable

class SetCountryUseCase(
    private val apiService: ApiService,
    private val errorUseCase: HandleErrorUseCase,
    private val sessionStore: SessionView,
    private val rxJavaUtils: RxJavaUtils
) {

    /**
     * A new country trigger is made before the call; the server error is left to errorUseCase.
     */
    fun setCountry(countrySetRequest: CountrySetRequest, compositeDisposable: CompositeDisposable) {
        sessionStore.resetCountryTrigger()

        val countryResponse = apiService.setCountry(countrySetRequest)

        compositeDisposable.add(
            countryResponse
                .retryWhenError(5, 1L, false)
                .subscribeOn(rxJavaUtils.getSchedulersIO())
                .observeOn(rxJavaUtils.getSchedulersMain())
                .subscribe({
                    // The flow controller hears of the country only after the server accepts it,
                    // and the country trigger fires only then.
                    GallazaUserFlowController.onIssuingCountrySelected(countrySetRequest.country)
                    onCountrySet()
                }, {
                    errorUseCase.handleError(it)
                })
        )
    }

    private fun onCountrySet() {
        sessionStore.onCountrySet()
    }
}
