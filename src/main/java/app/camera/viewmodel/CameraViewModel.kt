/*
 * Drives the whole SDK flow from one activity-scoped model. Creation loads the partner info, which
 * picks the first screen and the document types. Choosing a type walks its steps, each publishing
 * its titles, frame ratio and shutter state. A camera frame becomes the step's photo only after
 * onPhotoTakingStarted, and onNextPressed uploads that photo and advances the shared page. A
 * result carrying retake steps returns to the first screen, and startStepRetake followed by
 * closeInitialView reruns the camera with the server's steps.
 */
package app.camera.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.background.photos.CacheCleaner
import app.identification.session.SessionView
import app.logging.SessionLogger
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorType
import com.gallaza.gallazaSdk.camerasession.domain.usecase.HandleCameraSessionBackActionUseCase
import com.gallaza.gallazaSdk.camerasession.ui.model.CropRectangle
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryModel
import com.gallaza.gallazaSdk.di.GallazaComponent
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraLibraryEnum
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FotoapparatCameraLibrary
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSource
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.ButtonsState
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsNotDefined
import com.gallaza.idenfysdk.core.extensions.livedataextensions.Event
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.models.documentTypeData.CombinedStep
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.PartnerInfo
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.LivenessCheck
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PhotoUploadRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.TokenRequest
import com.gallazaSdk.R
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallaza.idenfyliveness.IdenfyLiveness
import io.fotoapparat.result.BitmapPhoto
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import sdk.internal.core.models.flow.state.FlowState
import sdk.internal.feature.initialagreement.state.AgreementUiState
import sdk.internal.feature.initialagreement.tracking.AgreementTracker
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * The SDK activity's view model: the session's settings and what the server tells of it, the
 * services of the session's one joining place, the screens' state and the answers the activity
 * returns to the host.
 */
class CameraViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The !! makes construction throw when the controller holds no settings, so the host must
     * supply them before this model is created.
     */
    val gallazaSettings: GallazaSettings = GallazaController.getInstance().settings!!
    /**
     * Every service below comes from this one component and lives as long as this model; onCleared
     * clears its lifecycle disposable.
     */
    private val component = GallazaComponent(gallazaSettings, application)
    /**
     * Holds every Rx request started here; onCleared clears it, so no result arrives after the
     * model is gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * Read once at creation; every request and log below sends it.
     */
    private val token = gallazaSettings.token

    val loggingUseCase: SessionLogger? = component.sessionLogger
    val sessionView: SessionView? = component.presenter
    val callbacksHandlingUseCase = component.callbacksHandlingUseCase
    val storeIdentificationCallbackStatus = component.storeIdentificationCallbackStatus
    val identificationResultsService = storeIdentificationCallbackStatus

    val gallazaErrorLive: LiveData<GallazaError> = component.handleErrorUseCase.gallazaErrorLive
    val authenticationResultLive = MediatorLiveData<AuthenticationResultResponseInternal>()
    val userExitStateLive = MutableLiveData<FlowState>()
    val closeSdkLive: LiveData<Boolean> = callbacksHandlingUseCase.closeSdkLive
    val screenLive = MutableLiveData<Screen>()
    val loadingLive = MutableLiveData<Boolean>()
    val documentTypesLive = MutableLiveData<List<DocumentTypeClass>>()
    val dialogVisibilityLiveData = MutableLiveData<Boolean>()
    val languageSelectionLive = MutableLiveData<Boolean>()
    /**
     * getErrorEventLive hands this out, and observeErrorIdentifiers turns its events into the
     * session's error.
     */
    private val errorEventLive = MutableLiveData<Event<Boolean>>()

    /**
     * Null until a retake is requested, then true until closeInitialView sets it false.
     */
    var stepRetakeFlag: Boolean? = null
        private set
    private var retakeSteps: RetakeSteps? = null
    private var hasPendingAction = false
    private var waitingState = false
    private var currentFragmentTag: String? = null

    /**
     * Read through on every access. It is null until loadPartnerInfo succeeds, so the flags built
     * on it read false before then.
     */
    val partnerInfo: PartnerInfo?
        get() = component.identificationUserDetailsService.partnerInfo
    val isLanguageSelectionNeeded: Boolean
        get() = partnerInfo?.languageSelection == true
    val isDesignV2FlowEnabled: Boolean
        get() = gallazaSettings.isDesignV2FlowEnabled
    val documentSessionState: AuthenticationResultResponseInternal?
        get() = storeIdentificationCallbackStatus.savedResponse()

    /* The camera steps */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null until a document type is chosen; the camera-step methods return early while it is null.
     */
    var currentDocument: DocumentBeingUploaded? = null
        private set
    val currentStepLive = MutableLiveData<CurrentStepUIViewModel>()
    val cameraStateLive = MutableLiveData<ButtonsState>()
    val previewLive = MutableLiveData<Boolean>()
    val photoCapturedLive = MutableLiveData<Boolean>()
    val nextButtonLive = MutableLiveData<Boolean>()
    val retakeButtonLive = MutableLiveData<Boolean>()
    val availableState = MutableLiveData<Boolean>()
    /**
     * The step's chosen photo. While it is non-null the shutter is off and onNextPressed has
     * something to upload.
     */
    var capturedPhoto: Bitmap? = null
        private set
    /**
     * True for a step with an instruction until onInstructionRead; while it is true the shutter
     * stays off.
     */
    var isInstructionNeeded = false
        private set
    /**
     * Held in view coordinates. crop scales it to the bitmap and leaves the photo whole while the
     * area is empty, as it is by default.
     */
    var cropAreaValue = CropRectangle(0, 0, 0, 0)
    private var cropBounds = IntArray(4)
    /**
     * Set by onPhotoTakingStarted and cleared when a frame becomes the photo; without it, camera
     * frames are only recorded.
     */
    private var photoTakingPending = false
    private var backgroundState = false
    /**
     * True only between startStepRetake and the next document type choice. The back-action lambda
     * below reads it on each call.
     */
    private var isRetakeSession = false
    val handleCameraSessionBackActionUseCase = HandleCameraSessionBackActionUseCase { isRetakeSession }

    /** Set true when the user goes on to the next step. */
    var nextButtonState: Boolean
        get() = nextButtonLive.value == true
        set(value) {
            nextButtonLive.value = value
        }

    /** Set true when the user retakes the step's photo. */
    var retakeButtonState: Boolean
        get() = retakeButtonLive.value == true
        set(value) {
            retakeButtonLive.value = value
        }

    val canRetryDocument: Boolean
        get() = currentDocument != null

    /* The face step's liveness */
    private var savedPhoto: BitmapPhoto? = null
    private var savedPreviewSize = CameraViewSize(0, 0)
    private var savedCameraLibrary: CameraLibraryEnum = FotoapparatCameraLibrary
    /**
     * Only onLivenessSucceeded sets this, and nothing resets it, so after one success
     * isPhotoSubjectPending stays false for this model.
     */
    private var livenessPassed = false
    val photoObserverLive = MutableLiveData<Boolean>()

    val isZoomLivenessEnabled: Boolean
        get() = partnerInfo?.zoomLiveliness == true

    /** The face photo waits for the liveness session, which needs the liveness module. */
    fun isPhotoSubjectPending(): Boolean = isZoomLivenessEnabled && IdenfyLiveness.isModuleAvailable() && !livenessPassed

    fun setSavedPhoto(photo: BitmapPhoto?) {
        savedPhoto = photo
    }

    fun setSavedPreviewSize(previewSize: CameraViewSize) {
        savedPreviewSize = previewSize
    }

    fun setSavedCameraLibrary(cameraLibrary: CameraLibraryEnum) {
        savedCameraLibrary = cameraLibrary
    }

    fun setFaceRetakeVisible(visible: Boolean) {
        previewLive.value = visible
    }

    fun canRetryFace(): Boolean = currentDocument != null

    /**
     * The liveness check passed: it is uploaded once the face photo is, and the saved face photo
     * is taken.
     */
    fun onLivenessSucceeded(faceScan: String) {
        livenessPassed = true
        component.livenessUploader.uploadLivenessCheck(LivenessCheck(token, faceScan))
        // A photo replays only if one was saved. onPhotoTakingStarted comes first because
        // onPhotoCaptured drops a camera frame unless a photo was asked for, and a photo already
        // on screen still makes it drop the replay.
        savedPhoto?.let {
            onPhotoTakingStarted()
            onPhotoCaptured(it, savedPreviewSize, PhotoToCroppingType.FACE, false, cameraLibraryEnum = savedCameraLibrary)
        }
    }

    /** The recording of each step's frames, while the partner records identifications. */
    val recordIdentificationUseCase: CacheCleaner?
        get() = if (partnerInfo?.recordIdentification == true) component.recordIdentificationUseCase else null

    init {
        // A result that asks for retake steps starts the flow again for them instead of returning.
        authenticationResultLive.addSource(storeIdentificationCallbackStatus.authenticationResultLive) {
            // A false check means retakeSteps is non-null, so the !! holds.
            if (it.retakeSteps?.stepList.isNullOrEmpty()) authenticationResultLive.value = it else onRetakeRequested(it.retakeSteps!!)
        }
        loadPartnerInfo()
    }

    private fun loadPartnerInfo() {
        loadingLive.value = true
        // The request runs on the IO scheduler and delivers on the main thread, where LiveData
        // values are set. retryWhenError sits before delivery.
        disposables.add(
            component.apiService.getPartnerInfo(TokenRequest(token))
                .subscribeOn(component.rxJavaUtils.getSchedulersIO())
                .retryWhenError(5, 1L, false)
                .observeOn(component.rxJavaUtils.getSchedulersMain())
                .subscribe({ info ->
                    loadingLive.value = false
                    // Stored first because initialScreen reads it back through partnerInfo;
                    // setting the screen earlier would always pick the agreement.
                    component.identificationUserDetailsService.partnerInfo = info
                    AgreementTracker.instance.uiStateLiveData.value =
                        AgreementUiState(predefinedCountry = info.predefinedCountry?.let { countryModel(it) })
                    // Each document type's name and step names become a DocumentTypeClass whose
                    // steps are wrapped as basic combined steps.
                    documentTypesLive.value = info.documentTypes.map { (name, steps) ->
                        DocumentTypeClass(name, steps.map { CombinedStep.Basic(it) })
                    }
                    screenLive.value = initialScreen()
                }, {
                    // On failure no screen is published, so only the error reaches observers.
                    loadingLive.value = false
                    component.handleErrorUseCase.handleError(it)
                })
        )
    }

    private fun initialScreen() = if (partnerInfo?.predefinedCountry != null) Screen.PREDEFINED_COUNTRY else Screen.AGREEMENT

    /**
     * A country the session allows, with its name in the user's language and its flag.
     */
    fun countryModel(code: String): CountryModel {
        val context = getApplication<Application>()
        // The drawable's name is built from the lowercase code. getIdentifier returns 0 when no
        // such drawable exists, and then the default flag is used. Locale.ROOT keeps the
        // lowercasing independent of the device language.
        val flag = context.resources.getIdentifier("gallaza_flag_${code.lowercase(Locale.ROOT)}", "drawable", context.packageName)
        return CountryModel(code, Locale("", code).displayCountry, if (flag != 0) flag else R.drawable.gallaza_flag_default)
    }

    /**
     * The document types follow, except in a retake session, whose camera steps the first screen
     * opens itself.
     */
    fun startIdentificationSession() {
        if (stepRetakeFlag != true) screenLive.value = Screen.DOCUMENT_TYPES
    }

    fun onCountryChanged() {
        loggingUseCase?.log(GallazaLoggingTypeEnum.COUNTRYSELECTION.tag, "CountryChanged", token)
    }

    fun onCountrySelected(country: CountryModel?) {
        country?.let { component.setCountryUseCase.setCountry(CountrySetRequest(token, it.code), disposables) }
    }

    fun isDocumentTypeOptionEnabled(): Boolean = component.identificationUserDetailsService.isSessionActive()

    fun onDocumentTypeSelected(documentType: DocumentTypeClass) {
        component.documentTypeUploadUseCase.uploadDocumentType(
            documentType, DocumentTypeRequest(token, documentType.documentType), disposables
        )
        // Cleared so that back handling treats this as a fresh session; the new document starts at
        // page 0.
        isRetakeSession = false
        startCameraSteps(DocumentBeingUploaded(documentType, documentType.combinedStepList))
    }

    private fun startCameraSteps(document: DocumentBeingUploaded) {
        // Set before publishStep, which returns early without a document; the screen switches only
        // after the step state is published.
        currentDocument = document
        publishStep()
        screenLive.value = Screen.CAMERA
    }

    private fun publishStep() {
        val document = currentDocument ?: return
        val step = document.currentStep
        // Step names are compared as strings; only a passport's front gets its own title and
        // instruction.
        val isPassport = document.documentType.documentType == PASSPORT
        // A step name matching none of FRONT, BACK and FACE gets title 0. Below, that becomes the
        // generic front title paired with the step name, plus a not-defined text model.
        val (title, instruction) = when (step) {
            Step.FRONT.name -> if (isPassport) R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_front to InstructionEnum.PASSPORT
            else R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_front to InstructionEnum.NONE
            Step.BACK.name -> R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_back to InstructionEnum.NONE
            Step.FACE.name -> R.string.gallaza_camera_step_title_face to InstructionEnum.FACE
            else -> 0 to InstructionEnum.NONE
        }
        // A passport front or a face step sets this, keeping the shutter off until
        // onInstructionRead.
        isInstructionNeeded = instruction != InstructionEnum.NONE
        // Cleared so that the previous step's photo never carries into this step.
        capturedPhoto = null
        previewLive.value = false
        currentStepLive.value = CurrentStepUIViewModel(
            instruction,
            if (step == Step.FACE.name) FACE_FRAME_RATIO else if (isPassport) PASSPORT_FRAME_RATIO else CARD_FRAME_RATIO,
            (if (title != 0) title else R.string.gallaza_camera_step_title_front) to (if (title != 0) null else step),
            if (title != 0) IdentificationStepTextViewModelStepIsDefined(title) else IdentificationStepTextViewModelStepIsNotDefined(step),
            intArrayOf(0, if (step == Step.FACE.name) R.string.gallaza_camera_step_hint_face else R.string.gallaza_camera_step_hint_document),
            true
        )
        updateButtons()
    }

    private fun updateButtons() {
        // The shutter is on only when no instruction is pending and no photo is shown. A passport
        // front therefore starts with it off until the instruction is read, and it goes off again
        // once a photo is taken.
        cameraStateLive.value = ButtonsState(!isInstructionNeeded && capturedPhoto == null)
    }

    fun onInstructionRead() {
        isInstructionNeeded = false
        updateButtons()
    }

    fun setAvailableState(available: Boolean) {
        availableState.value = available
    }

    /** The SDK's screen went to the background, e.g. for the gallery. */
    fun setBackgroundState(inBackground: Boolean) {
        backgroundState = inBackground
    }

    fun setCropTop(top: Int) {
        cropBounds[0] = top
    }

    fun setCropLeft(left: Int) {
        cropBounds[1] = left
    }

    fun setCropHeight(height: Int) {
        cropBounds[2] = height
    }

    fun setCropWidth(width: Int) {
        cropBounds[3] = width
    }

    /** The user asked for a photo: the next captured frame is it. */
    fun onPhotoTakingStarted() {
        photoTakingPending = true
    }

    /**
     * A frame from the camera, or a photo from the gallery. While recording, every camera frame is
     * kept for the step; the one the user asked for (or the gallery's) becomes the step's photo,
     * cropped to the frame for a document, and shows for the user to go on or retake.
     */
    fun onPhotoCaptured(
        photo: BitmapPhoto,
        previewSize: CameraViewSize,
        croppingType: PhotoToCroppingType,
        isFlashEnabled: Boolean,
        aspectRatio: Double = DEFAULT_ASPECT_RATIO,
        cameraLibraryEnum: CameraLibraryEnum
    ) {
        // Without a document nothing happens, not even recording.
        val document = currentDocument ?: return
        val fromGallery = cameraLibraryEnum == PhotoSource.GALLERY
        // Rotated first, so recorded frames and the photo share the corrected orientation.
        val bitmap = rotate(photo)
        if (!fromGallery) recordFrame(bitmap)
        // A camera frame stops here unless a photo was asked for and none is shown; otherwise it
        // is only recorded. Gallery photos always pass, even replacing a shown photo.
        if (!fromGallery && (!photoTakingPending || capturedPhoto != null)) return
        photoTakingPending = false
        // Gallery and face photos stay whole; document camera frames are cropped to the frame.
        capturedPhoto = if (fromGallery || croppingType == PhotoToCroppingType.FACE) bitmap else crop(bitmap, previewSize)
        previewLive.value = true
        updateButtons()
        sessionView?.startCapture()
    }

    /** Keeps the camera frame for the current step's recording, while recording. */
    fun recordFrame(bitmap: Bitmap) {
        // Also called from the face screen's frame listeners. ?. skips evaluating its arguments,
        // so a frame is JPEG-encoded only while recording is on and a document exists.
        currentDocument?.let { recordIdentificationUseCase?.addPhoto(jpeg(bitmap), it.currentStep) }
    }

    /**
     * A zero rotation returns the same bitmap. Otherwise the result is a new filtered copy, so 90
     * degrees turns 4000 by 3000 into 3000 by 4000.
     */
    private fun rotate(photo: BitmapPhoto): Bitmap = if (photo.rotationDegrees == 0) photo.bitmap else
        Bitmap.createBitmap(photo.bitmap, 0, 0, photo.bitmap.width, photo.bitmap.height,
            Matrix().apply { postRotate(photo.rotationDegrees.toFloat()) }, true)

    private fun crop(bitmap: Bitmap, previewSize: CameraViewSize): Bitmap {
        val area = cropAreaValue
        // Returns the bitmap whole when the preview size or the area is empty.
        if (previewSize.width <= 0 || previewSize.height <= 0 || area.right <= area.left || area.bottom <= area.top) return bitmap
        // Example: with preview 1000 by 2000 and bitmap 1500 by 3000, both axes scale by 1.5. Left
        // 100, top 400, right 900 and bottom 1000 then map to 150, 600, 1350 and 1500, a 1200 by
        // 900 crop.
        val scaleX = bitmap.width.toFloat() / previewSize.width
        val scaleY = bitmap.height.toFloat() / previewSize.height
        // The clamps keep the crop inside the bitmap and at least one pixel wide and tall.
        val left = (area.left * scaleX).toInt().coerceIn(0, bitmap.width - 1)
        val top = (area.top * scaleY).toInt().coerceIn(0, bitmap.height - 1)
        val right = (area.right * scaleX).toInt().coerceIn(left + 1, bitmap.width)
        val bottom = (area.bottom * scaleY).toInt().coerceIn(top + 1, bitmap.height)
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }

    private fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()

    /**
     * Uploads the step's photo and goes on to the next step; after the last one the session is
     * processed. While recording, the step's frames are zipped and uploaded in the background.
     */
    fun onNextPressed() {
        // Both a document and a shown photo are needed; otherwise pressing does nothing.
        val document = currentDocument ?: return
        val photo = capturedPhoto ?: return
        // Page and step are read before advancing, so the upload callback reports the step just
        // uploaded.
        val page = document.page
        val step = document.currentStep
        sessionView?.onPhotoUploadStarted(page)
        // The photo is encoded on the calling thread, because the request is built before
        // subscribeOn applies. The flow moves on without waiting for the upload, and a failure
        // goes to handleError.
        disposables.add(
            component.apiService.uploadPhoto(PhotoUploadRequest(token, step, Base64.encodeToString(jpeg(photo), Base64.NO_WRAP)))
                .subscribeOn(component.rxJavaUtils.getSchedulersIO())
                .retryWhenError(5, 1L, false)
                .observeOn(component.rxJavaUtils.getSchedulersMain())
                .subscribe({ sessionView?.onPhotoUploaded(it, document.steps, page, step) }, { component.handleErrorUseCase.handleError(it) })
        )
        // The finished step's page is stored on the IO scope, which onCleared cancels.
        if (component.identificationUserDetailsService.isBackgroundUploadEnabled()) {
            backgroundScope.launch { component.backgroundPhotosUploader.storePage(step) }
        }
        // With steps FRONT, BACK and FACE, pressing on page 0 publishes BACK. On page 2, 3 is not
        // below 3, so the last branch runs.
        if (page + 1 < document.steps.size) {
            document.page = page + 1
            publishStep()
            nextButtonState = true
        } else {
            // After the last step, loading shows; this method never hides it again.
            capturedPhoto = null
            previewLive.value = false
            loadingLive.value = true
        }
    }

    fun onRetakePressed() {
        // The shutter returns once the photo is cleared, unless an instruction is still pending.
        // photoTakingPending was already cleared when the photo was taken.
        capturedPhoto = null
        previewLive.value = false
        updateButtons()
        retakeButtonState = true
    }

    /**
     * Called from init for a result with retake steps. The first screen shows again, and the flag
     * keeps startIdentificationSession from going to the document types.
     */
    private fun onRetakeRequested(steps: RetakeSteps) {
        retakeSteps = steps
        stepRetakeFlag = true
        screenLive.value = initialScreen()
    }

    /**
     * Starts the session again for the steps the server asked to take again.
     */
    fun startStepRetake() {
        // Needs both a retake request and a document already chosen; otherwise it does nothing.
        // The new document keeps the type, starts at page 0 and takes the server's steps, and the
        // camera opens only when closeInitialView follows.
        val steps = retakeSteps ?: return
        val document = currentDocument ?: return
        sessionView?.setRetakeSteps(steps)
        isRetakeSession = true
        currentDocument = DocumentBeingUploaded(document.documentType, steps.stepList.map { CombinedStep.Basic(it) })
    }

    fun closeInitialView() {
        stepRetakeFlag = false
        loadingLive.value = false
        // Without a prior startStepRetake, this reopens the same document at the page it had
        // reached.
        currentDocument?.let { startCameraSteps(it) }
    }

    fun isRetakeSession(): Boolean = isRetakeSession

    fun setWaitingState(waiting: Boolean) {
        waitingState = waiting
    }

    fun setCurrentFragmentTag(tag: String?) {
        currentFragmentTag = tag
    }

    /**
     * Shows the language choice over the screen that asked for it.
     */
    fun setCameraVisible(visible: Boolean) {
        languageSelectionLive.value = visible
    }

    fun setLoadingVisible(visible: Boolean) {
        loadingLive.value = visible
    }

    fun setAuthenticationResult(result: AuthenticationResultResponseInternal) {
        authenticationResultLive.value = result
    }

    fun hasPendingActionValue(): Boolean = hasPendingAction

    fun setHasPendingAction(pending: Boolean) {
        hasPendingAction = pending
    }

    fun onUserExit() {
        userExitStateLive.value = FlowState.Completed
        callbacksHandlingUseCase.handleCallbacks()
    }

    fun getErrorEventLive(): MutableLiveData<Event<Boolean>> = errorEventLive

    fun setGallazaErrorSync(error: GallazaError) {
        // Sets the value directly, so it must run on the main thread, and it reaches observers at
        // once, unlike handleError's postValue.
        component.handleErrorUseCase.gallazaErrorLive.value = error
    }

    /**
     * A camera error event becomes the session's error answer.
     */
    fun observeErrorIdentifiers(): LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        // Each call builds a new mediator whose own value is never set. Observing it keeps
        // errorEventLive's source active, and a true event not yet handled becomes a
        // camera-permission error.
        addSource(errorEventLive) { event ->
            if (event.getContentIfNotHandled() == true) {
                setGallazaErrorSync(GallazaError(GallazaErrorResponse(GallazaErrorType.CAMERA_PERMISSION_NOT_GRANTED, null)))
            }
        }
    }

    override fun onCleared() {
        // Cancels any background page storing still running and drops pending Rx results before
        // clearing the component's own disposable.
        backgroundScope.cancel()
        disposables.clear()
        component.libraryLifecycleDisposable.clear()
    }

    companion object {
        private const val PASSPORT = "PASSPORT"
        private const val CARD_FRAME_RATIO = 1.586f
        private const val PASSPORT_FRAME_RATIO = 1.42f
        private const val FACE_FRAME_RATIO = 0.75f
        private const val DEFAULT_ASPECT_RATIO = 1.4367816
        private const val JPEG_QUALITY = 90
    }

    /**
     * screenLive goes from AGREEMENT or PREDEFINED_COUNTRY to DOCUMENT_TYPES and then to CAMERA; a
     * retake returns to the first of these.
     */
    enum class Screen {
        AGREEMENT,
        PREDEFINED_COUNTRY,
        DOCUMENT_TYPES,
        CAMERA
    }
}

/**
 * The document being photographed: its steps and the one the user is at.
 */
class DocumentBeingUploaded(val documentType: DocumentTypeClass, val steps: List<CombinedStep>) {
    /**
     * Only onNextPressed advances this, and only while a later step exists. The steps must not be
     * empty, since currentStep indexes them by page.
     */
    var page = 0

    val currentStep: String
        get() = steps[page].name
}
