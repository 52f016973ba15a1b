/*
 * Hosts every screen in one container and drives it from CameraViewModel: screenLive chooses the
 * fragment, and currentStepLive swaps the camera screen between face and document. loadingLive
 * shows the progress bar, and closeSdkLive finishes the activity. Fragments are replaced with
 * commitNow and never put on the back stack, so back presses are handled only by navigateBack,
 * which moves between screens by setting screenLive.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.camera.document.session.DocumentCameraFragment
import app.camera.document.session.DocumentCameraPreviewFragment
import app.camera.document.session.DocumentCameraSessionFragment
import app.camera.viewmodel.CameraViewModel.Screen
import app.country.ui.PredefinedCountryFragment
import app.face.camera.session.FaceCameraPreviewFragment
import app.face.camera.session.FaceCameraSessionFragment
import app.identify.liveness.LivenessHelper
import app.identify.liveness.upload.CameraSessionController
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorType
import com.gallaza.gallazaSdk.sharedcamerasession.domain.PermissionsStore
import com.gallaza.idenfyliveness.IdenfyLiveness
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R
import documenttype.view.DocumentTypeFragment
import gallaza.initialagreement.ui.InitialAgreementFragment
import java.util.Locale

/**
 * The SDK's one activity: it shows the screens in the session's order and returns the answer to
 * the host.
 */
class GallazaMainActivity : ResultActivity(), DocumentCameraFragment.ResultCallback {
    private var toolbarTitle: TextView? = null
    private val store by lazy { PermissionsStore(this) }
    private var cameraSessionActive = true
    /**
     * Null until screenLive first emits; step changes are ignored unless it is CAMERA.
     */
    private var currentScreen: Screen? = null

    /** Runs the face step's liveness session, when the app integrates the liveness module. */
    val livenessHelper: LivenessHelper? by lazy { if (IdenfyLiveness.isModuleAvailable()) LivenessHelper(viewModel) else null }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.gallaza_activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.gallaza_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbarTitle = findViewById(R.id.gallaza_toolbar_title)

        observeResults()
        observeFlowState()
        observeCloseRequests()
        // LiveData hands its last value to a new observer, so a recreated activity shows the
        // current screen again.
        viewModel.screenLive.observe(this) { showScreen(it) }
        viewModel.loadingLive.observe(this) { visible ->
            findViewById<View>(R.id.gallaza_progress_bar).visibility = if (visible == true) View.VISIBLE else View.GONE
        }
        viewModel.closeSdkLive.observe(this) { if (it == true) finish() }
        viewModel.languageSelectionLive.observe(this) { if (it == true) showLanguageSelection() }
        viewModel.currentStepLive.observe(this) { if (currentScreen == Screen.CAMERA) showCameraStep() }
        // Registered with this activity as owner and always enabled, so it replaces the default
        // finish on back.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                navigateBack()
            }
        })
    }

    private fun showScreen(screen: Screen) {
        currentScreen = screen
        // DOCUMENT_TYPES gets its own title; AGREEMENT, PREDEFINED_COUNTRY and CAMERA all show the
        // agreement title.
        toolbarTitle?.setText(
            if (screen == Screen.DOCUMENT_TYPES) R.string.gallaza_document_type_title else R.string.gallaza_initial_agreement_toolbar_title
        )
        val fragment: Fragment = when (screen) {
            Screen.AGREEMENT -> InitialAgreementFragment()
            Screen.PREDEFINED_COUNTRY -> PredefinedCountryFragment()
            Screen.DOCUMENT_TYPES -> DocumentTypeFragment()
            // The camera chooses its own fragment class, so it returns before the shared replace
            // below.
            Screen.CAMERA -> return showCameraStep()
        }
        // commitNow is synchronous, so the new fragment is attached when this returns.
        supportFragmentManager.beginTransaction()
            .replace(R.id.gallaza_fragment_container, fragment, screen.name)
            .commitNow()
    }

    /**
     * The camera screen of the current step, in the design the settings choose; it stays while
     * the steps that follow use the same screen.
     */
    private fun showCameraStep() {
        // With no current document this is false, which gives a document camera screen.
        val face = viewModel.currentDocument?.currentStep == Step.FACE.name
        // A face step with the V2 design gives FaceCameraPreviewFragment, and a document step with
        // the classic design gives DocumentCameraSessionFragment.
        val screenClass = when {
            face && viewModel.isDesignV2FlowEnabled -> FaceCameraPreviewFragment::class.java
            face -> FaceCameraSessionFragment::class.java
            viewModel.isDesignV2FlowEnabled -> DocumentCameraPreviewFragment::class.java
            else -> DocumentCameraSessionFragment::class.java
        }
        if (screenClass.isInstance(supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container))) return
        // newInstance needs each class to have a public no-argument constructor.
        supportFragmentManager.beginTransaction()
            .replace(R.id.gallaza_fragment_container, screenClass.newInstance(), Screen.CAMERA.name)
            .commitNow()
    }

    fun getToolbarTitle(): TextView? = toolbarTitle

    fun getPermissionsStore(): PermissionsStore = store

    /**
     * livenessHelper is created on first access. This is null when the module is missing or before
     * a liveness session has started.
     */
    fun getCameraSessionController(): CameraSessionController? = livenessHelper?.cameraSessionController

    fun setCameraPermissionRequested(requested: Boolean) {
        // Has the same effect as setPermissionViewVisible.
        setPermissionViewVisible(requested)
    }

    /**
     * The note over the camera screen while camera access is asked for.
     */
    fun setPermissionViewVisible(visible: Boolean) {
        findViewById<View>(R.id.gallaza_permission_view).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSessionActive(active: Boolean) {
        cameraSessionActive = active
    }

    fun onCameraError() {
        // Reports CAMERA_ERROR with no message through the view model.
        viewModel.setGallazaErrorSync(GallazaError(GallazaErrorResponse(GallazaErrorType.CAMERA_ERROR, null)))
    }

    /**
     * Back from the classic camera screen.
     */
    override fun onResult(value: Boolean) {
        navigateBack()
    }

    /**
     * A photo picked from the gallery goes to the camera screen that asked for it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes stop at the super call.
        if (requestCode == GALLERY_REQUEST_CODE) {
            cameraSessionActive = true
            // The session and the view model are made available again before the fragment sees the
            // result.
            viewModel.setAvailableState(true)
            // Forwarded explicitly to whichever fragment is in the container now.
            supportFragmentManager.findFragmentById(R.id.gallaza_fragment_container)
                ?.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun handleStepRetake() {
        viewModel.startStepRetake()
    }

    /**
     * From the camera back to the document types (in a retake session, to the first screen), from
     * those back to the first screen; from the first screen out of the SDK.
     */
    fun navigateBack() {
        // A null screen, as before screenLive first emits, also falls to handleBackPress.
        when (currentScreen) {
            Screen.CAMERA -> if (viewModel.isRetakeSession()) returnToInitialPage() else removeCameraSessionFragment()
            Screen.DOCUMENT_TYPES -> returnToInitialPage()
            else -> handleBackPress()
        }
    }

    fun returnToInitialPage() {
        // Gives PREDEFINED_COUNTRY when partner info names a predefined country, and AGREEMENT
        // otherwise, including when partnerInfo is null.
        viewModel.screenLive.value = if (viewModel.partnerInfo?.predefinedCountry != null) Screen.PREDEFINED_COUNTRY else Screen.AGREEMENT
    }

    /** Leaves the camera for the document types. */
    fun removeCameraSessionFragment() {
        // The screenLive observer then swaps in the document type screen.
        viewModel.screenLive.value = Screen.DOCUMENT_TYPES
    }

    /**
     * The languages that the SDK's strings hold; the chosen one applies to the screens from the
     * current one on.
     */
    private fun showLanguageSelection() {
        // Each array entry is a language code, and the list shows each one as its name in the
        // current default locale.
        val languages = resources.getStringArray(R.array.gallaza_languages)
        // AlertDialog also dismisses after an item click, so the dismiss listener runs after a
        // choice as well as after a cancel.
        AlertDialog.Builder(this, R.style.GallazaStyleAlertDialog)
            .setTitle(R.string.gallaza_language_selection_title)
            .setItems(languages.map { Locale(it).displayLanguage }.toTypedArray()) { _, which ->
                val locale = Locale(languages[which])
                Locale.setDefault(locale)
                val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
                @Suppress("DEPRECATION")
                resources.updateConfiguration(configuration, resources.displayMetrics)
                // Showing the current screen again rebuilds its fragment so its text reloads; for
                // CAMERA, showCameraStep keeps a matching camera fragment as it is.
                currentScreen?.let { showScreen(it) }
            }
            .setOnDismissListener { viewModel.setCameraVisible(false) }
            .show()
    }

    companion object {
        /**
         * Compared in onActivityResult to pick out gallery answers.
         */
        const val GALLERY_REQUEST_CODE = 103
    }
}
