package app.camera.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.identification.session.SessionView
import app.logging.SessionLogger
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorType
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryModel
import com.gallaza.gallazaSdk.di.GallazaComponent
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.extensions.livedataextensions.Event
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.models.documentTypeData.CombinedStep
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.models.PartnerInfo
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.TokenRequest
import com.gallazaSdk.R
import io.reactivex.disposables.CompositeDisposable
import sdk.internal.core.models.flow.state.FlowState
import sdk.internal.feature.initialagreement.state.AgreementUiState
import sdk.internal.feature.initialagreement.tracking.AgreementTracker
import java.util.Locale

/**
 * The SDK activity's view model: the session's settings and what the server tells of it, the
 * services of the session's one joining place, the screens' state and the answers the activity
 * returns to the host.
 */
class CameraViewModel(application: Application) : AndroidViewModel(application) {
    val gallazaSettings: GallazaSettings = GallazaController.getInstance().settings!!
    private val component = GallazaComponent(gallazaSettings, application)
    private val disposables = CompositeDisposable()
    private val token = gallazaSettings.token

    val loggingUseCase: SessionLogger? = component.sessionLogger
    val cameraView: SessionView? = component.presenter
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
    private val errorEventLive = MutableLiveData<Event<Boolean>>()

    var stepRetakeFlag: Boolean? = null
        private set
    private var retakeSteps: RetakeSteps? = null
    private var hasPendingAction = false
    private var waitingState = false
    var currentFragmentTag: String? = null
        private set

    val partnerInfo: PartnerInfo?
        get() = component.identificationUserDetailsService.partnerInfo
    val isLanguageSelectionNeeded: Boolean
        get() = partnerInfo?.languageSelection == true
    val isDesignV2FlowEnabled: Boolean
        get() = gallazaSettings.isDesignV2FlowEnabled
    val documentSessionState: AuthenticationResultResponseInternal?
        get() = storeIdentificationCallbackStatus.savedResponse()

    init {
        // A result that asks for retake steps starts the flow again for them instead of returning.
        authenticationResultLive.addSource(storeIdentificationCallbackStatus.authenticationResultLive) {
            if (it.retakeSteps?.stepList.isNullOrEmpty()) authenticationResultLive.value = it else onRetakeRequested(it.retakeSteps!!)
        }
        loadPartnerInfo()
    }

    private fun loadPartnerInfo() {
        loadingLive.value = true
        disposables.add(
            component.apiService.getPartnerInfo(TokenRequest(token))
                .subscribeOn(component.rxJavaUtils.getSchedulersIO())
                .retryWhenError(5, 1L, false)
                .observeOn(component.rxJavaUtils.getSchedulersMain())
                .subscribe({ info ->
                    loadingLive.value = false
                    component.identificationUserDetailsService.partnerInfo = info
                    AgreementTracker.instance.uiStateLiveData.value =
                        AgreementUiState(predefinedCountry = info.predefinedCountry?.let { countryModel(it) })
                    documentTypesLive.value = info.documentTypes.map { (name, steps) ->
                        DocumentTypeClass(name, steps.map { CombinedStep.Basic(it) })
                    }
                    screenLive.value = initialScreen()
                }, {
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
        val flag = context.resources.getIdentifier("gallaza_flag_${code.lowercase(Locale.ROOT)}", "drawable", context.packageName)
        return CountryModel(code, Locale("", code).displayCountry, if (flag != 0) flag else R.drawable.gallaza_flag_default)
    }

    fun startIdentificationSession() {
        screenLive.value = Screen.DOCUMENT_TYPES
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
        screenLive.value = Screen.CAMERA
    }

    private fun onRetakeRequested(steps: RetakeSteps) {
        retakeSteps = steps
        stepRetakeFlag = true
        screenLive.value = initialScreen()
    }

    /**
     * Starts the session again for the steps the server asked to take again.
     */
    fun startStepRetake() {
        retakeSteps?.let { cameraView?.setRetakeSteps(it) }
    }

    fun closeInitialView() {
        stepRetakeFlag = false
        screenLive.value = Screen.CAMERA
    }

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

    /**
     * A camera error event becomes the session's error answer.
     */
    fun observeErrorIdentifiers(): LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(errorEventLive) { event ->
            if (event.getContentIfNotHandled() == true) {
                component.handleErrorUseCase.gallazaErrorLive.value =
                    GallazaError(GallazaErrorResponse(GallazaErrorType.CAMERA_PERMISSION_NOT_GRANTED, null))
            }
        }
    }

    override fun onCleared() {
        disposables.clear()
        component.libraryLifecycleDisposable.clear()
    }

    enum class Screen {
        AGREEMENT,
        PREDEFINED_COUNTRY,
        DOCUMENT_TYPES,
        CAMERA
    }
}
