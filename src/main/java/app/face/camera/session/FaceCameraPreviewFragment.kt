/*
 * Runs the face photo step of a camera session: it inflates its layout, binds the preview,
 * capture, upload and lens-switch views to fields it shares with FaceCameraFragment, and uses
 * CameraX instead of the older camera view when the view model reports CameraX is available. Setup
 * follows the fragment lifecycle: views are bound in onCreateView, the InstructionView is built in
 * onViewCreated, and observers and click handlers are registered in onActivityCreated, which
 * depend on both of those earlier steps. LiveData from the main view model drives step text, frame
 * ratio, button colours and enabled states. Liveness callbacks toggle the mask and can trigger a
 * capture, and onDestroyView clears handlers and view references.
 */
package app.face.camera.session

import app.identify.liveness.upload.LivenessResponseListener
import app.liveness.state.LivenessSessionResponseState
import app.liveness.state.LivenessSessionStateFailed
import app.liveness.state.LivenessSessionStateStarted
import app.liveness.state.LivenessSessionStateStopped
import app.liveness.state.LivenessSessionStateSucceeded
import app.liveness.state.LivenessSessionStateUnknown
import app.common.ui.ViewClickBinder
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.DocumentFrameProcessor
import app.instructions.view.InstructionView

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.camera.core.CameraSelector
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Observer

import com.google.android.material.appbar.AppBarLayout
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.camerasession.domain.model.event.HandleBackActionFromCameraSessionEnum
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R

/**
 * Gets its capture, camera-building and mask helpers from FaceCameraFragment, and receives
 * liveness outcomes through LivenessResponseListener.
 */
class FaceCameraPreviewFragment : FaceCameraFragment(), LivenessResponseListener {

    private lateinit var gallazaMainRootAppBarV2: AppBarLayout
    private var switchLensButton: AppCompatImageView? = null
    private lateinit var takePhotoFabV2: ImageView
    private lateinit var uploadImageButtonV2: AppCompatImageView
    private lateinit var takePhotoFabIconV2: ImageView
    private lateinit var documentTitleV2: TextView

    /**
     * Created enabled, so once registered it takes every back press and sends it through the same
     * logic as the on-screen back controls.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        @SuppressLint("LongLogTag")
        override fun handleOnBackPressed() {
            handleBackPress()
        }
    }

    /**
     * Exposes the shared callback so FaceCameraFragment can reach it.
     */
    override fun getBackPressedCallback(): OnBackPressedCallback {
        return onBackPressedCallback
    }

    /**
     * Must run before any observer or click binding, because the lateinit fields set here are read
     * without checks in later lifecycle calls.
     */
    private fun setupViews(view: View) {

        switchLensButton = view.findViewById(R.id.gallaza_imageview_camera_preview_switch_lens)
        backImageDefault = view.findViewById(R.id.gallaza_imageview_common_back_button)

        val ovalFace = view.findViewById<ImageView>(R.id.gallaza_imageview_face_camera_preview_session_oval_face)

        takePhotoFabV2 = view.findViewById(R.id.gallaza_fab_camera_preview_session_take_photo)

        takePhotoFabIconV2 = view.findViewById(R.id.gallaza_imageview_camera_preview_session_take_photo_icon)

        val takePhotoIconImage =
            view.findViewById<AppCompatImageView>(R.id.gallaza_imageview_camera_preview_session_take_photo_icon)

        uploadImageButtonV2 = view.findViewById(R.id.gallaza_imageview_camera_preview_session_upload_photo)

        documentTitleV2 = view.findViewById(R.id.gallaza_textview_camera_session_instructions_information_title)

        view.findViewById<View>(R.id.gallaza_view_camera_preview_session_bottom_action_buttons)


        gallazaMainRootAppBarV2 = view.findViewById(R.id.gallaza_appbarlayout_common)
        gallazaMainRootAppBarV2.bringToFront()
        backTextViewDefault = view.findViewById(R.id.gallaza_textview_camera_session_back_title)
        imageView = view.findViewById(R.id.gallaza_imageview_camera_preview_session_placeholder_for_cropping)
        instructionLivenessPreviewMask =
            view.findViewById(R.id.gallaza_view_instructions_camera_session_liveness_mask_preview)
        cameraView = view.findViewById(R.id.gallaza_cameraview_face_camera_preview_session)

        livenessPreviewMask =
            view.findViewById(R.id.gallaza_view_face_camera_preview_session_liveness_mask_preview)

        // CameraX is turned on only when the API level is at least Lollipop and the view model
        // reports CameraX as available; only then is its viewfinder shown and the choice logged
        // with the session token.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cameraSessionViewModel.isCameraXAvailable()) {
            cameraSessionViewModel.setCameraXEnabled(true)
            viewFinder = view.findViewById(R.id.camerax_view_finder)
            viewFinder?.visibility = View.VISIBLE

            sessionLogger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.tag,
                "camerax_face_enabled", gallazaMainViewModel.gallazaSettings.token
            )
        }

        // Checks the flag rather than the branch above, so the older camera view is hidden
        // whenever CameraX is enabled.
        if (cameraSessionViewModel.isCameraXEnabled) {
            cameraView!!.visibility = View.GONE
        }

    }


    /**
     * Re-runs the whole step setup each time the current step changes; a null step is ignored.
     */
    private fun observeCurrentStep() {
        gallazaMainViewModel.currentStepLive.observe(viewLifecycleOwner, Observer { stepSettings ->
            if (stepSettings != null) {
                instructionViewModel.setInstructionType(stepSettings.instructionEnum)

                // This only sets capturing to true; nothing here sets it back to false, so a later
                // step that needs no instruction keeps the earlier value.
                if (gallazaMainViewModel.isInstructionNeeded) {
                    this.isCapturing = true
                }

                // The description text view is looked up here rather than in setupViews, and the
                // text, colour and InstructionView calls below all use this lookup.
                with(overlayView!!) {
                    textView = findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
                }

                updateInstructionText()

                applyCameraFrameRatio(stepSettings.documentCameraFrameRatio)

                updateViewsForStep(stepSettings)

                // The lock state takes the capturing flag and the step's upload setting, so both
                // must be current before this call.
                instructionView.applyLockState(
                    this.isCapturing,
                    stepSettings.shouldShowUploadButton
                )

                // Passes the text view found above to the instruction view.
                instructionView.setInformationTextView(textView)
            }
        })
    }

    /**
     * Fills the description and title with the face-preview strings every time; safe-called
     * because textView stays null until a step has been observed.
     */
    private fun updateInstructionText() {
        textView?.text = getString(R.string.gallaza_face_camera_preview_session_description_v2)
        documentTitleV2.text = getString(R.string.gallaza_face_camera_preview_title_v2)
    }


    /**
     * Needs imageView and backImageDefault, which setupViews has already bound, so this must run
     * after onCreateView.
     */
    private fun initPresenter(view: View) {
        this.instructionView = InstructionView(
            this.childFragmentManager,
            this.gallazaMainViewModel,
            view,
            getViewLifecycleOwner(),
            requireContext(),
            imageView,
            null,
            null,
            backImageDefault, instructionViewModel
        )


    }

    /**
     * Passes the step's frame ratio unchanged to the inherited margin adjustment.
     */
    private fun applyCameraFrameRatio(documentCameraFrameRatio: Float) {
        adjustPreviewMargins(documentCameraFrameRatio)
    }

    /**
     * Both back controls use handleBackPress, the same path as the system back callback.
     */
    private fun setupClickListeners() {

        backImageDefault.setOnClickListener {
            handleBackPress()
        }

        backTextViewDefault.setOnClickListener {
            handleBackPress()
        }


        // Toggles between front and back lens, for example FRONT becomes BACK, and then rebuilds
        // CameraX for the new lens; with CameraX disabled a tap does nothing.
        switchLensButton?.let {
            ViewClickBinder.bindClick(it) {
                if (cameraSessionViewModel.isCameraXEnabled) {
                    this.lensFacing =
                        if (this.lensFacing == CameraSelector.LENS_FACING_FRONT) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        this.configureCameraX()
                    }
                }
            }
        }
    }

    /**
     * Maps camera state to the shutter button's look: enabled uses the unfocused colours, disabled
     * uses the focused ones, and the button's enabled flag follows the same value. Null states are
     * skipped.
     */
    private fun observeButtonStates() {
        this.gallazaMainViewModel.cameraStateLive.observe(viewLifecycleOwner,
            Observer { buttonsStateSession ->
                if (buttonsStateSession == null) {
                    return@Observer
                }

                Log.d("buttonsStatesession", buttonsStateSession.toString())

                // The background tint is only set on Lollipop and above; below that only the icon
                // tint and enabled flag change.
                when (buttonsStateSession.isTakePhotoEnabled()) {
                    true -> if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        takePhotoFabV2.backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context!!,
                                R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor
                            )
                        )
                    }
                    false -> if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        takePhotoFabV2.backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context!!,
                                R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                            )
                        )
                    }
                }

                // The same colour resource is used for the icon tint and for the colour filter on
                // the button itself.
                val drawableTintRes =
                    if (buttonsStateSession.isTakePhotoEnabled()) R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor else R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedTintColor

                applyImageTint(takePhotoFabIconV2, drawableTintRes)

                takePhotoFabV2.setColorFilter(ContextCompat.getColor(takePhotoFabV2.context, drawableTintRes))

                takePhotoFabV2.isEnabled = buttonsStateSession.isTakePhotoEnabled()
            })

        // The upload button's enabled flag follows the shared available state; the upload tap sets
        // that state to false, so the button turns off until something sets it true again.
        this.gallazaMainViewModel.availableState.observe(viewLifecycleOwner, Observer { cameraAvailable ->
            if (cameraAvailable != null) {
                uploadImageButtonV2.isEnabled = cameraAvailable
            }
        })


    }

    /**
     * Resolves the colour resource against the view's own context and applies it as a
     * single-colour tint for every state.
     */
    private fun applyImageTint(imageView: ImageView, @ColorRes colorRes: Int) {
        ImageViewCompat.setImageTintList(
            imageView,
            ColorStateList.valueOf(ContextCompat.getColor(imageView.context, colorRes))
        )
    }

    private fun setupTakePhotoAndUpload() {
        // Take photo ################################################
        ViewClickBinder.bindClick(takePhotoFabV2) {
            onTakePhotoClick()
        }

        // Clears any saved photo and pending UI callbacks, marks the camera unavailable, turns
        // background state on and the activity's session off, and only then opens the gallery
        // picker. Because the request is started on the activity, the picked image comes back to
        // the activity with GALLERY_REQUEST_CODE and not to this fragment.
        ViewClickBinder.bindClick(uploadImageButtonV2) {

            gallazaMainViewModel.setSavedPhoto(null)
            this.uiHandler.removeCallbacksAndMessages(null)

            if (activity != null) {
                this.gallazaMainViewModel.setAvailableState(false)
                this.gallazaMainViewModel.setBackgroundState(true)
                val photoPickerIntent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )

                // The cast has no type check, so a host that is not GallazaMainActivity fails
                // here.
                with(activity as GallazaMainActivity?) {
                    this!!.setSessionActive(false)
                }

                activity?.startActivityForResult(photoPickerIntent, GallazaMainActivity.GALLERY_REQUEST_CODE)
            }
        }

    }

    /**
     * Switches the shutter to its focused colours as soon as it is tapped, then captures only
     * while attached to an activity; onResume sets the unfocused colours back.
     */
    private fun onTakePhotoClick() {
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyImageTint(
                takePhotoFabIconV2,
                R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedTintColor
            )
            takePhotoFabV2.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context!!,
                    R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                )
            )
        }

        if (activity != null) {
            this.takePicture()
        }
    }

    /**
     * Only the bold typeface is used, on the back label and the description text; with no bold
     * font set, nothing changes.
     */
    private fun applyTypefaces(regular: Typeface?, bold: Typeface?) {
        if (bold != null) {
            backTextViewDefault.typeface = bold
            textView?.typeface = bold
        }
    }

    /**
     * Returns early when detached, because the colour lookups below need the activity.
     */
    private fun updateViewsForStep(stepSettings: CurrentStepUIViewModel) {
        if (activity == null) {
            return
        }

        // The lens switch is shown only with CameraX, and hidden when zoom liveness is on; that
        // second check runs last, so it wins when both apply.
        val visibilityLensSwitch = if (cameraSessionViewModel.isCameraXEnabled) View.VISIBLE else View.GONE

        this.switchLensButton?.visibility = visibilityLensSwitch

        if (this.gallazaMainViewModel.isZoomLivenessEnabled) {
            this.switchLensButton?.visibility = View.GONE
        }

        this.uploadImageButtonV2.visibility =
            if (stepSettings.shouldShowUploadButton) View.VISIBLE else View.GONE

        // While capturing, only the description gets the instruction colour; otherwise the back
        // label and description both get the face-session colours.
        if (this.isCapturing) {
            this.textView?.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                )
            )
        } else {
            this.backTextViewDefault.setTextColor(resources.getColor(R.color.gallazaFaceSessionBackTextViewColor))
            this.textView?.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gallazaFaceCameraSessionInformationTextViewColor
                )
            )
        }
    }

    /**
     * Logs the current step, then lets the back-action use case decide: BACK_TO_INITIAL_PAGE goes
     * back to the start page, and any other result just removes the camera session fragment.
     */
    private fun handleBackPress() {

        gallazaMainViewModel.loggingUseCase?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onBackPressed - ${gallazaMainViewModel.currentDocument?.currentStep}",
            gallazaMainViewModel.gallazaSettings.token
        )


        val logicResult = gallazaMainViewModel.handleCameraSessionBackActionUseCase.execute()

        when (logicResult) {
            HandleBackActionFromCameraSessionEnum.BACK_TO_INITIAL_PAGE -> {
                (activity as GallazaMainActivity).returnToInitialPage()
            }
            else -> {
                (activity as GallazaMainActivity).removeCameraSessionFragment()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The inflated view is kept in overlayView so later calls, such as the current-step observer,
     * can look up more views from it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        overlayView =
            inflater.inflate(R.layout.gallaza_fragment_face_camera_preview_session_v2, parent, false)
        setupViews(overlayView!!)


        return overlayView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Marks the camera as available, which enables the upload button once observeButtonStates
        // runs.
        gallazaMainViewModel.setAvailableState(true)

        initPresenter(view)
    }

    /**
     * Order matters here: the current-step observer uses instructionView from onViewCreated and
     * the fields bound in setupViews.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeFaceDetectionState()
        this.frameProcessor = DocumentFrameProcessor(activity)

        setupTakePhotoAndUpload()

        // Fonts come from the global controller's settings; when those are null, the default
        // typefaces stay.
        if (GallazaController.getInstance().settings != null) {
            val gallazaSettings = GallazaController.getInstance().settings
            val customRegularFont = gallazaSettings!!.customRegularFont
            val customBoldTypeFace = gallazaSettings.customBoldTypeFace
            applyTypefaces(customRegularFont, customBoldTypeFace)
        }

        this.setupClickListeners()

        this.observeCameraVisibility()
        this.observeButtonStates()
        observeCurrentStep()
        observeViewModelStates()

        LoggingHelper.LogLifecycleInfo("onFaceSessionActivityCreated")
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyFaceCameraSessionFragment")
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onDestroy - " + Step.FACE.jsonName,
            gallazaMainViewModel.gallazaSettings.token
        )
    }

    /**
     * Stops the older camera on every pause and turns off the next and retake button states.
     */
    override fun onPause() {
        super.onPause()
        fotoapparat?.stop()
        gallazaMainViewModel.nextButtonState = false
        gallazaMainViewModel.retakeButtonState = false
        LoggingHelper.LogLifecycleInfo("onPauseFaceCameraSessionFragment")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopFaceCameraSessionFragment")
    }

    /**
     * The older camera is rebuilt on each start; the session itself starts only when camera
     * permission was already granted.
     */
    override fun onStart() {
        super.onStart()

        buildFotoapparat()

        if (cameraPermissionGranted) {
            this.initCameraSession()
        }

        LoggingHelper.LogLifecycleInfo("onStartFaceCameraSessionFragment")
    }

    /**
     * Resets the shutter to its unfocused colours, undoing the focused look set by a tap before
     * the pause.
     */
    override fun onResume() {
        super.onResume()

        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            takePhotoFabV2.backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context!!,
                        R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor
                    )
                )
        }

        applyImageTint(
            takePhotoFabIconV2,
            R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor
        )

    }

    /**
     * The main handler is cleared before super, the rest after, so no queued work for this
     * fragment runs once its views are set to null here.
     */
    override fun onDestroyView() {
        LoggingHelper.onDestroyView(FaceCameraPreviewFragment::class.java.simpleName)

        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
        instructionView.release()
        this.cameraView = null
        fotoapparat = null

        clearPreview()

        (activity as GallazaMainActivity).setSupportActionBar(null)

        (activity as GallazaMainActivity).getCameraSessionController()?.release()

        this.overlayView = null

        uiHandler.removeCallbacksAndMessages(null)
        analyserHandler.removeCallbacksAndMessages(null)
        hideHandler.removeCallbacksAndMessages(null)
    }

    //LIVENESS CALLBACKS
    override fun onLivenessSessionResponse(livenessSessionResponseState: LivenessSessionResponseState) {
        // Started and Failed hide the liveness mask and Stopped and Succeeded show it. Only Failed
        // takes a picture, and Unknown leaves everything as it is.
        when (livenessSessionResponseState) {
            is LivenessSessionStateStarted -> {
                // Started hides the mask without touching the camera.
                this.setLivenessMaskVisible(false)
            }
            is LivenessSessionStateFailed -> {
                this.setLivenessMaskVisible(false)
                // When liveness fails, a photo is taken at once, so the step can still go on with
                // a capture.
                this.takePicture()
            }
            is LivenessSessionStateStopped -> {
                this.setLivenessMaskVisible(true)

                // The camera is stopped at once and again 50 ms later on the calling thread's
                // looper, so the second stop catches a preview that is still running at that
                // point.
                fotoapparat?.stop()
                Handler().postDelayed({
                    fotoapparat?.stop()
                }, 50)

            }
            is LivenessSessionStateSucceeded -> {
                this.setLivenessMaskVisible(true)
            }
            is LivenessSessionStateUnknown -> {
            }
        }
    }

    /**
     * Lets a caller show the mask without sending a liveness state.
     */
    override fun showLivenessMask() {
        this.setLivenessMaskVisible(true)
    }


}
