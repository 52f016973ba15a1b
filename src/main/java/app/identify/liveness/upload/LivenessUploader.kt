/*
 * Uploads a liveness check once the session's face-uploaded stream emits, and reports progress
 * through the uploaded-photos status for the liveness step. The status goes to LOADING straight
 * away, then to SUCCESS after an upload finishes and the session's liveness is finished, or to
 * ERROR with the error passed to the error use case. The subscription is held by the shared
 * library-lifecycle composite, not by this class. Uploads run on the IO scheduler and results are
 * observed on the main scheduler.
 */
package app.identify.liveness.upload

import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState.IdentificationResultsStatus
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.requestBodies.LivenessCheck

import io.reactivex.disposables.CompositeDisposable

import app.identification.session.SessionView
import app.results.photos.StoreUploadedPhotosStateUseCase
import app.errors.usecase.HandleErrorUseCase
import app.network.ApiService
import com.gallaza.gallazaSdk.core.utils.RxJavaUtils

class LivenessUploader(
    private val storeIdentificationSessionData: SessionView,
    private val storeUploadedPhotosStateUseCase: StoreUploadedPhotosStateUseCase,
    private val handleErrorUseCase: HandleErrorUseCase,
    private val libraryLifecycleCompositeDisposable: CompositeDisposable,
    private val rxJavaUtils: RxJavaUtils,
    private val apiService: ApiService,
) {
    /**
     * Upload liveness check to the server
     */
    fun uploadLivenessCheck(livenessCheck: LivenessCheck) {
        // Set synchronously before subscribing, so LOADING shows even while the subject has not
        // emitted yet.
        storeUploadedPhotosStateUseCase.updateStatus(Step.LIVENESS.toString(),
            IdentificationResultsStatus.LOADING)

        // Disposing or clearing the shared composite is the only way this subscription ends early.
        libraryLifecycleCompositeDisposable.add(
            storeIdentificationSessionData.getFaceUploadedSubject()
                .subscribeOn(rxJavaUtils.getSchedulersIO())
                .observeOn(rxJavaUtils.getSchedulersMain())
                .concatMapSingle {
                    // One upload per emission of the face-uploaded subject; concatMapSingle sends them one
                    // at a time, in order.
                    apiService.uploadLiveness(livenessCheck)
                        .subscribeOn(rxJavaUtils.getSchedulersIO())
                        .retryWhenError(5,
                            1L,
                            false)
                        .observeOn(rxJavaUtils.getSchedulersMain())
                }
                .subscribeOn(rxJavaUtils.getSchedulersIO())
                .observeOn(rxJavaUtils.getSchedulersMain())
                .subscribe({
                    // Runs on the main scheduler once per successful upload; the session is marked
                    // finished before SUCCESS is published.
                    storeIdentificationSessionData.finishLiveness()
                    storeUploadedPhotosStateUseCase.updateStatus(Step.LIVENESS.toString(),
                        IdentificationResultsStatus.SUCCESS)
                }, {
                    // An error from the subject or from an upload that still fails after
                    // retryWhenError ends the whole stream, so later emissions are not uploaded.
                    storeUploadedPhotosStateUseCase.updateStatus(Step.LIVENESS.toString(),
                        IdentificationResultsStatus.ERROR)
                    handleErrorUseCase.handleError(it)
                }))
    }
}
