/*
 * Uploads the user's chosen document type and records the choice in the shared session view.
 * uploadDocumentType first resets the session's trigger and starts a document session for the
 * chosen class. It then subscribes to startCaptureSubject and sends the request once for each
 * emitted value, with retries, on the IO scheduler. Success is handled on the main scheduler: the
 * flow controller is told the document type, then onDocumentTypeSet updates the session view. A
 * failure that outlasts the retries goes to HandleErrorUseCase.
 */
package documenttype.upload

import app.network.ApiService
import app.identification.session.SessionView
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.gallazaSdk.core.utils.RxJavaUtils
import app.errors.usecase.HandleErrorUseCase
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class DocumentTypeUploadUseCase(
    private val apiService: ApiService,
    private val errorUseCase: HandleErrorUseCase,
    private val storeIdentificationSessionData: SessionView,
    private val rxJavaUtils: RxJavaUtils
) {
    /**
     * Called after each successful upload. It passes the event on to the session view.
     */
    fun onDocumentTypeSet() {
        storeIdentificationSessionData.onDocumentTypeSet()
    }

    /**
     * Sends the same request for every value startCaptureSubject emits. The subscription joins the
     * caller's disposable, so it ends when the caller clears or disposes it.
     */
    fun uploadDocumentType(
        documentTypeClass: DocumentTypeClass,
        documentTypeRequest: DocumentTypeRequest,
        compositeDisposable: CompositeDisposable
    ) {
        // Both session calls run synchronously before the subscription is added. So the trigger
        // reset and the session start happen before this subscription sees any startCaptureSubject
        // value.
        storeIdentificationSessionData.resetDocumentTypeTrigger()
        storeIdentificationSessionData.startDocumentSession(documentTypeClass)

        // concatMapSingle handles one request at a time, in emission order. A value emitted while
        // a request is still retrying waits until that request finishes.
        compositeDisposable.add(
            storeIdentificationSessionData.startCaptureSubject
                .subscribeOn(rxJavaUtils.getSchedulersIO())
                .observeOn(rxJavaUtils.getSchedulersMain())
                .concatMapSingle {
                    // Up to 5 retries, 1 second apart
                    apiService.sendDocumentType(documentTypeRequest).subscribeOn(rxJavaUtils.getSchedulersIO()).retryWhenError(
                        5,
                        1,
                        false
                    )
                    .observeOn(rxJavaUtils.getSchedulersMain())
                }
                .subscribeOn(rxJavaUtils.getSchedulersIO())
                .observeOn(rxJavaUtils.getSchedulersMain())
                .subscribe(Consumer {
                    // If documentType is null, the flow controller is not notified, but
                    // onDocumentTypeSet below still runs.
                    documentTypeRequest.documentType?.let {
                        GallazaUserFlowController.onDocumentSelected(it)
                    }

                    onDocumentTypeSet()
                }, Consumer {
                    // An error that outlasts the retries ends the subscription, so later
                    // startCaptureSubject values send nothing.
                    errorUseCase.handleError(it)
                }))

    }
}
