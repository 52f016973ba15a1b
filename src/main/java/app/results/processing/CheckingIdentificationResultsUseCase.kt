/*
 * Polls for the result at once and then every two seconds until isFinal holds, then saves the
 * result in StoreIdentificationCallbackStatus and publishes it on the main thread. A request that
 * fails goes to HandleErrorUseCase.
 */
package app.results.processing

import app.errors.usecase.HandleErrorUseCase
import app.network.ApiService
import app.results.processing.status.StoreIdentificationCallbackStatus
import com.gallaza.gallazaSdk.core.utils.RxJavaUtils
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.networking.models.requestBodies.TokenRequest
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * Asks the server for the session's result until it is final, then keeps and publishes it.
 */
class CheckingIdentificationResultsUseCase(
    private val apiService: ApiService,
    private val token: String,
    private val storeIdentificationCallbackStatus: StoreIdentificationCallbackStatus,
    private val handleErrorUseCase: HandleErrorUseCase,
    private val rxJavaUtils: RxJavaUtils
) {
    private val checkingDisposable = CompositeDisposable()

    fun startChecking() {
        // Each call adds another poller, so calling twice without reset polls twice.
        checkingDisposable.add(
            Observable.interval(0, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS)
                .concatMapSingle {
                    apiService.getIdentificationResult(TokenRequest(token))
                        .subscribeOn(rxJavaUtils.getSchedulersIO())
                        .retryWhenError(5, 1L, false)
                }
                .filter { it.isFinal() }
                .firstOrError()
                .observeOn(rxJavaUtils.getSchedulersMain())
                .subscribe({
                    // Reached once, with the first final result. If the answers at 0, 2 and 4
                    // seconds are PROCESSING, PROCESSING and APPROVED, the third one arrives here
                    // and the interval is disposed.
                    storeIdentificationCallbackStatus.saveResponse(it)
                    // LiveData.setValue needs the main thread, which is why observeOn comes before
                    // subscribe.
                    storeIdentificationCallbackStatus.authenticationResultLive.value = it
                }, {
                    handleErrorUseCase.handleError(it)
                })
        )
    }

    fun reset() {
        // Unlike dispose, clear leaves the container usable, so startChecking can run again.
        checkingDisposable.clear()
    }

    companion object {
        private const val CHECK_INTERVAL_SECONDS = 2L
    }
}
