package app.identification.session

import app.results.photos.StoreUploadedPhotosStateUseCase
import app.results.processing.CheckingIdentificationResultsUseCase
import app.results.processing.StartProcessingIdentificationUseCase
import app.results.processing.callbacks.CallbacksHandlingUseCase
import app.results.processing.status.UpdateIdentificationStatusAutoAfterResultsUseCase
import app.results.manager.IdentificationResultsManager
import app.errors.usecase.HandleErrorUseCase
import app.identification.user.IdentificationUserDetailsService
import app.logging.SessionLogger
import app.background.status.BackgroundPhotosUploadingStatus

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaCallbackControllerAfterSDKCloses
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.ObservingIdentificationSessionEnum
import com.gallaza.gallazaSdk.identificationresults.domain.models.IdentificationProcessingResult
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.models.documentTypeData.CombinedStep
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.Status
import com.gallaza.gallazaSdk.core.utils.RxJavaUtils

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function5
import io.reactivex.subjects.BehaviorSubject

/**
 * Coordinates the identification session triggers and the start of processing
 */
class IdentificationFlowPresenter(
    private val compositeDisposable: CompositeDisposable, // Subscriptions bound to the library lifecycle
    private var resultsDisposable: CompositeDisposable, // Lifecycle aware subscriptions
    private var subscribeToUpdatingResultsDisposable: CompositeDisposable, // Subscriptions of the current identification session
    private val identificationUserDetailsService: IdentificationUserDetailsService, // Service containing logic related to user's identification details
    private val identificationResultsUploadedPhotosUseCase: StoreUploadedPhotosStateUseCase, // Stores the state of uploaded photos
    private val startIdentificationProcessingUseCase: StartProcessingIdentificationUseCase, // Starts processing and returns information about autoident
    private val checkingIdentificationResultsUseCase: CheckingIdentificationResultsUseCase, // Checks identification results
    private val identificationResultsManager: IdentificationResultsManager, // Maps retake steps to steps
    private val handleErrorUseCase: HandleErrorUseCase, // Use case for handling errors
    private val gallazaSchedulers: RxJavaUtils, // Scheduler definition
    private val analyticsService: SessionLogger?, // Service logging user's progress
    private val callbackHandler: CallbacksHandlingUseCase, // Use case handling callbacks
    private val identificationStatusUseCase: UpdateIdentificationStatusAutoAfterResultsUseCase
) : SessionView {

    private var documentType: DocumentTypeClass? = null
    private var mCombinedSteps: MutableList<CombinedStep> = mutableListOf()

    /**
     * This holds each accepted response; only its size is read.
     */
    private var acceptedResponses: ArrayList<Any> = ArrayList()

    private var successIndexes: ArrayList<Int> = ArrayList()

    private val startCaptureTrigger =
        BehaviorSubject.create<Boolean>() // Subject providing information about action related to starting capture screen

    lateinit var livenessTrigger: BehaviorSubject<Boolean>
    lateinit var faceUploadedTrigger: BehaviorSubject<Boolean>
    lateinit var uploadTrigger: BehaviorSubject<Boolean>

    private var uploadSubject =
        BehaviorSubject.create<Boolean>() // Subject providing information about action related to uploading
    private var setDocumentTypeTrigger =
        BehaviorSubject.create<Boolean>() // Subject providing information about action related to setting document type
    private var setCountryTrigger =
        BehaviorSubject.create<Boolean>() // Subject providing information about action related to setting country

    var analyzeTrigger: BehaviorSubject<Boolean> =
        BehaviorSubject.create() // Subject providing information about action related to analyzing results
        private set

    private var statuses: ArrayList<BackgroundPhotosUploadingStatus> = ArrayList()
    private var finishTrigger = BehaviorSubject.createDefault(false)

    /**
     * Starts the session for the given steps and waits until all triggers have emitted
     */
    private fun startSession(
        combinedSteps: List<CombinedStep>,
        observingIdentificationSessionEnum: ObservingIdentificationSessionEnum,
    ) {
        // The checker is reset and the previous zip disposed before setupSubjects swaps the
        // subjects it was reading.
        checkingIdentificationResultsUseCase.reset()
        subscribeToUpdatingResultsDisposable.clear()
        setupSubjects(combinedSteps, observingIdentificationSessionEnum)

        observeAnalyzeTrigger()
        // Zip captures the subject instances that exist now, so setupSubjects must run first.
        // Subjects replaced later by resetDocumentTypeTrigger, resetCountryTrigger or setupSubjects are not seen until
        // the next startSession. Each output pairs the nth value of every input, so a false from
        // any trigger uses up that round without starting analysis. The background uploads count
        // once they have all ended; the false finishTrigger starts with is passed over.
        subscribeToUpdatingResultsDisposable.add(
            Observable.zip(
                setDocumentTypeTrigger,
                setCountryTrigger,
                livenessTrigger,
                uploadTrigger,
                finishTrigger.filter { it },
                Function5<Boolean, Boolean, Boolean, Boolean, Boolean, Boolean> { setDocumentTypeSubjectTrigger,
                  setDocumentIssuingCountryTrigger,
                  zoomSDKSubjectTrigger,
                  allPhotosUploadedTrigger,
                  backgroundUploadsFinishedTrigger,
                  ->
                    checkAllTriggers(
                        setDocumentTypeSubjectTrigger,
                        setDocumentIssuingCountryTrigger,
                        zoomSDKSubjectTrigger,
                        allPhotosUploadedTrigger,
                        backgroundUploadsFinishedTrigger
                    )
                }).subscribeOn(gallazaSchedulers.getSchedulersIO()).observeOn(gallazaSchedulers.getSchedulersMain()).subscribe {
                if (it) {
                    analyzeTrigger.onNext(true)
                }
            })
    }

    /**
     * Handles autoident processing results
     */
    private fun handleIdentificationResult(identificationResult: IdentificationProcessingResult) {

        when {

            identificationResult.isUnverified() -> {
                identificationStatusUseCase.updateStatus(AutoIdentificationStatus.UNVERIFIED)
                callbackHandler.handleCallbacks()
            }

            else -> {
                GallazaUserFlowController.onProcessingStarted(true)
                // This requires documentType to have been set by startDocumentSession or
                // setDocumentType; otherwise the !! throws.
                when (identificationUserDetailsService.shouldCloseAfterProcessing(documentType!!)) {
                    true -> {
                        GallazaCallbackControllerAfterSDKCloses.onProcessingStarted(true)
                        callbackHandler.handleCallbacks()
                    }
                    false -> {
                        checkingIdentificationResultsUseCase.startChecking()
                    }
                }
            }
        }
    }


    /**
     * All photos are uploaded: update session status and emit the upload trigger
     */
    private fun notifyAllPhotosUploaded() {
        GallazaUserFlowController.onPhotosUploaded(true)
        uploadTrigger.onNext(true)
    }

    /**
     * Checks if all triggers are ready to go
     */
    private fun checkAllTriggers(
        setDocumentTypeSubjectTrigger: Boolean,
        setDocumentIssuingCountryTrigger: Boolean,
        zoomSDKSubjectTrigger: Boolean,
        allPhotosUploadedTrigger: Boolean,
        backgroundUploadsFinishedTrigger: Boolean,
    ): Boolean {
        return setDocumentTypeSubjectTrigger && setDocumentIssuingCountryTrigger && zoomSDKSubjectTrigger && allPhotosUploadedTrigger && backgroundUploadsFinishedTrigger
    }


    /**
     * Recreates the session subjects and step lists
     */
    private fun setupSubjects(
        combinedSteps: List<CombinedStep>,
        sessionEnum: ObservingIdentificationSessionEnum,
    ) {
        uploadSubject = BehaviorSubject.create()
        faceUploadedTrigger = BehaviorSubject.create()
        livenessTrigger = BehaviorSubject.create()
        uploadTrigger = BehaviorSubject.create()

        // Retake and analysis sessions keep the statuses and finishTrigger left by the regular
        // session.
        if (sessionEnum == ObservingIdentificationSessionEnum.REGULAR) {
            statuses = ArrayList()
            finishTrigger = BehaviorSubject.createDefault(false)
        }

        resetUploadSubject()

        when (identificationUserDetailsService.isBackgroundUploadEnabled()) {
            true -> {
                buildUploadStatuses(combinedSteps)
            }

            false -> {
                finishTrigger.onNext(true)
            }
        }

        // This is a copy, so appending LIVENESS leaves the caller's list unchanged.
        mCombinedSteps = combinedSteps.toMutableList()
        acceptedResponses = ArrayList()
        successIndexes = ArrayList()

        when {

            // With liveness enabled and a face step, LIVENESS is appended and livenessTrigger
            // waits for a separate finishLiveness call.
            hasFaceStep(combinedSteps) -> {
                mCombinedSteps.add(CombinedStep.Basic(Step.LIVENESS.toString()))
            }

            else -> {
                // Without a liveness step the finish trigger is satisfied right away. Its
                // BehaviorSubject keeps the true for the zip subscribed afterwards in
                // startSession.
                finishLiveness()
            }
        }

        // The stored list includes LIVENESS when it was appended.
        identificationResultsUploadedPhotosUseCase.storeSteps(mCombinedSteps)

    }

    private fun hasFaceStep(combinedSteps: List<CombinedStep>): Boolean {
        when {
            identificationUserDetailsService.isLivenessEnabled() -> return combinedSteps.firstOrNull {
                it.name == Step.FACE.name
            } != null

            else -> return false
        }
    }

    /**
     * Only steps whose name matches a Step jsonName get a LOADING entry; the rest are not tracked.
     * Entries are appended to the existing list, not replaced.
     */
    private fun buildUploadStatuses(steps: List<CombinedStep>) {
        finishTrigger = BehaviorSubject.createDefault(false)
        steps.forEach { step ->
            when (Step.values().firstOrNull { it.jsonName == step.name }) {
                null -> {}
                else -> {
                    statuses.add(
                        BackgroundPhotosUploadingStatus(
                            step.name, Status.LOADING
                        )
                    )
                }
            }
        }
    }

    override fun getUploadSubject(): BehaviorSubject<Boolean> {
        return uploadSubject
    }

    /**
     * Saves the document type and starts a regular session
     */
    override fun startDocumentSession(documentType: DocumentTypeClass) {
        this.documentType = documentType
        startSession(
            documentType.combinedStepList, ObservingIdentificationSessionEnum.REGULAR
        )
    }


    override fun setRetakeSteps(retakeSteps: RetakeSteps) {
        val combinedSteps = ArrayList<CombinedStep>()
        val documentTypeStepList =
            identificationResultsManager.mapRetakeSteps(retakeSteps)

        documentTypeStepList.forEach {
            combinedSteps.add(CombinedStep.Basic(it.toString()))
        }

        startSession(
            combinedSteps,
            ObservingIdentificationSessionEnum.RETAKE,
        )
    }


    override fun setDocumentType(documentType: DocumentTypeClass) {
        this.documentType = documentType
        startSession(
            documentType.combinedStepList,
            ObservingIdentificationSessionEnum.ANALYZATION,
        )
    }

    override fun showRetakeScreen() {
        // This disposes the trigger zip, so pending triggers cannot start analysis during the
        // retake screen.
        subscribeToUpdatingResultsDisposable.clear()
    }

    override fun onDocumentTypeSet() {
        analyticsService?.log(
            GallazaLoggingTypeEnum.DOCUMENTSELECTION.tag,
            "DocumentTypeItemSet",
            identificationUserDetailsService.gallazaSettings.token
        )

        setDocumentTypeTrigger.onNext(true)

    }

    override fun resetDocumentTypeTrigger() {
        // Replacing the subject drops any stored true. A zip already subscribed keeps the old
        // instance, so values on the new one reach only a zip created by a later startSession.
        setDocumentTypeTrigger = BehaviorSubject.create()

    }

    override fun resetCountryTrigger() {
        // Like the document type trigger, a replaced country trigger is seen only by a zip created
        // afterwards.
        setCountryTrigger = BehaviorSubject.create()
    }

    override fun onCountrySet() {
        analyticsService?.log(
            GallazaLoggingTypeEnum.COUNTRYSELECTION.tag,
            "CountrySet",
            identificationUserDetailsService.gallazaSettings.token
        )

        setCountryTrigger.onNext(true)
    }


    override fun getFaceUploadedSubject(): BehaviorSubject<Boolean> {
        return faceUploadedTrigger
    }

    override fun getDocumentType(): DocumentTypeClass? {
        return documentType
    }

    override fun finishLiveness() {
        livenessTrigger.onNext(true)
    }

    override fun resetUploadSubject() {
        // Callers holding a subject from getUploadSubject keep the old instance and see no further
        // emissions.
        uploadSubject = BehaviorSubject.create()
    }

    override fun onPhotoUploaded(
        response: Any,
        combinedSteps: List<CombinedStep>,
        currentPage: Int,
        currentStep: String,
    ) {
        // Only pages registered earlier through onPhotoUploadStarted count; responses for other pages are
        // ignored.
        when (successIndexes.contains(currentPage)) {
            false -> {
                return
            }

            true -> {
                acceptedResponses.add(response)

                // This is a case-insensitive match against the enum name of FACE.
                if (currentStep.equals(Step.FACE.name, ignoreCase = true)) {
                    faceUploadedTrigger.onNext(true)
                }

                // This counts accepted responses, not distinct pages, against the list passed in.
                // For example, with three steps the third accepted response emits the upload
                // trigger.
                if (acceptedResponses.size == combinedSteps.size) {
                    notifyAllPhotosUploaded()
                }

                uploadSubject.onNext(true)

                identificationResultsUploadedPhotosUseCase.updateStatus(
                    currentStep, IdentificationResultsUploadedPhotosState.IdentificationResultsStatus.SUCCESS
                )
            }
        }
    }

    override fun onPhotoUploadStarted(currentPage: Int) {
        successIndexes.add(currentPage)
    }

    override fun startCapture() {
        // startCaptureTrigger is never replaced, so this emits at most once for the presenter's
        // lifetime.
        if (!startCaptureTrigger.hasValue()) startCaptureTrigger.onNext(true)
    }

    override fun getStartCaptureSubject(): BehaviorSubject<Boolean> {
        return startCaptureTrigger
    }

    override fun startRetake() {
        resultsDisposable.clear()
    }

    override fun observeAnalyzeTrigger() {
        // Clearing first keeps a single subscriber on analyzeTrigger, so one true starts
        // processing only once.
        resultsDisposable.clear()
        resultsDisposable.add(
            analyzeTrigger.subscribeOn(gallazaSchedulers.getSchedulersIO())
                .observeOn(gallazaSchedulers.getSchedulersMain()).subscribe({ shouldPullData ->
                    when (shouldPullData) {
                        true -> {
                            // Resetting to false stops a later subscriber from getting the stale
                            // true replayed by the BehaviorSubject and starting processing again.
                            // The false delivered back here falls into the empty branch.
                            analyzeTrigger.onNext(false)
                            startProcessing()
                        }

                        else -> {
                        }
                    }

                }, { error ->
                    handleErrorUseCase.handleError(error)
                })
        )

    }

    /**
     * Starts processing identifications results and handles received data
     */
    fun startProcessing() {
        // This is added to the library-lifecycle disposable, so clearing the session or results
        // disposables on retake does not cancel a running processing request.
        compositeDisposable.add(
            startIdentificationProcessingUseCase.startProcessing(identificationUserDetailsService.gallazaSettings.token).subscribeOn(
                    gallazaSchedulers.getSchedulersIO()
                ).observeOn(gallazaSchedulers.getSchedulersMain()).retryWhenError(5, 2, false).subscribe({
                    handleIdentificationResult(it)
                }, {
                    handleErrorUseCase.handleError(it)
                })
        )

    }

    override fun updateStatus(step: String, status: Status) {
        // A LOADING entry for this step must exist, otherwise first throws; this includes after
        // clearUploadStatuses has cleared the list. When a step has duplicate entries, each call settles
        // only the earliest one still loading.
        val firstLoadingMatch = statuses.first { it.step == step && it.status == Status.LOADING }
        firstLoadingMatch.status = status

        // This fires once every entry has left LOADING. For example, two tracked steps need two
        // updateStatus calls.
        if (statuses.firstOrNull { it.status == Status.LOADING } == null) {
            finishTrigger.onNext(true)
        }
    }

    override fun clearUploadStatuses() {
        statuses.clear()
    }

    override fun restartSession() {
        // Only FRONT entries, matched by jsonName, survive a restart.
        statuses.removeAll { it.step != Step.FRONT.jsonName }
    }
}
