/*
 * Runs the document camera screen: it finds the preview, shutter, upload, flash and lens views,
 * then drives them from LiveData in the shared main view model (current step, preview visibility,
 * camera state, availability). Camera, handler and overlay state such as fotoapparat, cameraView,
 * the handlers and overlayLayout comes from the DocumentCameraFragment base class, which this
 * class fills in and clears. Lifecycle order matters: onCreateView resolves the views,
 * onViewCreated builds the InstructionView, and onActivityCreated binds clicks and starts the
 * observers that use both. onStart starts the camera, onPause stops it and drops pending handler
 * work, and onDestroyView releases the instruction view and clears the camera and overlay
 * references.
 */
package app.camera.document.session

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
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
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.google.android.material.appbar.AppBarLayout
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.camerasession.domain.model.event.HandleBackActionFromCameraSessionEnum
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.DocumentFrameProcessor
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationAdditionalStepTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModelStepIsNotDefined
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R
import com.gallazaSdk.R.id
import com.gallazaSdk.R.string

import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.selector.off
import io.fotoapparat.selector.torch

import app.common.ui.ViewClickBinder
import app.instructions.view.InstructionView

class DocumentCameraPreviewFragment : DocumentCameraFragment() {

    /**
     * Created enabled, so it always takes system back presses. It routes them to the same
     * handleBackPressed as the on-screen back views. The base class gets it through
     * getBackPressedCallback.
     */
    private val backPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            @SuppressLint("LongLogTag")
            override fun handleOnBackPressed() {
                handleBackPressed()
            }
        }

    /**
     * Null-checked at every use; observePreviewVisibility shows it only when CameraX is enabled.
     */
    private var switchLensButton: AppCompatImageView? = null
    private lateinit var takePhotoFab: ImageView
    private lateinit var takePhotoFabIcon: ImageView
    private lateinit var uploadImageButton: AppCompatImageView
    private lateinit var rootAppBar: AppBarLayout
    private lateinit var documentTitle: TextView
    /**
     * Local torch state that toggleFlash flips. Starts false, so the first toggle turns the torch
     * on.
     */
    private var flashEnabled = false

    override fun getBackPressedCallback() = backPressedCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to the container. It is kept in contentView so onDestroyView
        // can remove the pre-draw listener from this view's tree.
        contentView = (
            inflater.inflate(
                R.layout.gallaza_fragment_document_camera_preview_session_v2,
                container,
                false
            )
        )
        // Views must be resolved here, because initPresenter in onViewCreated passes imageView and
        // backImageDefault on to InstructionView.
        setUpViews(contentView!!)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Availability true makes the availableState observer enable the upload button; the upload
        // click sets it false again.
        gallazaMainViewModel.setAvailableState(true)
        // The InstructionView has to exist before onActivityCreated starts observeCurrentStep,
        // which calls into it.
        initPresenter(view)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements ResultCallback becomes the listener. handleBackPressed
        // reports through it for every outcome other than going back a screen.
        if (context is ResultCallback) {
            resultListener = context
        }
        super.onAttach(context)

    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach so the fragment keeps no reference to the host.
        if (resultListener != null) {
            resultListener = null
        }
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Built from the activity here, once the activity exists.
        frameProcessor = DocumentFrameProcessor(activity)
        setUpButtons()
        // Fonts are applied only when the controller has settings; applyTypeface itself returns
        // early when there is no bold typeface.
        if (GallazaController.getInstance().settings != null) {
            val settings = GallazaController.getInstance().settings!!
            applyTypeface(
                settings.customRegularFont,
                settings.customBoldTypeFace
            )
        }

        // Lens-button and hint visibility are set before the step observer runs. Every observer is
        // bound to viewLifecycleOwner, so each one stops when the view is destroyed.
        observePreviewVisibility()
        observeButtonStates()
        observeCurrentStep()

        observeViewModel()
    }


    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyDocumentCameraSession")
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onDestroy - ",
            gallazaMainViewModel.gallazaSettings.token
        )
    }

    override fun onPause() {
        super.onPause()
        // The camera is stopped and both handlers are emptied; a null token removes every pending
        // callback and message, so nothing queued fires while paused.
        fotoapparat?.stop()
        pollHandler.removeCallbacksAndMessages(null)
        delayHandler.removeCallbacksAndMessages(null)

        // The next and retake buttons in the shared view model are reset on every pause.
        gallazaMainViewModel.nextButtonState = false
        gallazaMainViewModel.retakeButtonState = false
        LoggingHelper.LogLifecycleInfo("onPauseDocumentCameraSession")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopDocumentCameraSession")
    }

    override fun onStart() {
        super.onStart()
        // The camera is started on every start, but the session is set up only when camera
        // permission is already granted.
        startCamera(false)
        if (cameraPermissionGranted) {
            initCameraSession()
        }
        LoggingHelper.LogLifecycleInfo("onStartDocumentCameraSession")
    }

    override fun onDestroyView() {
        LoggingHelper.onDestroyView(
            DocumentCameraPreviewFragment::class.java.simpleName
        )

        // The listener is removed from the tree only if one was set; the field is nulled either
        // way.
        contentView?.viewTreeObserver?.let {
            if (preDrawListener != null) {
                it.removeOnPreDrawListener(preDrawListener)
            }
        }
        preDrawListener = null

        // Queued main-thread work is dropped before the view goes away, so no callback touches
        // destroyed views.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
        // After the instruction view is released and the camera references are nulled, the preview
        // is stopped and the activity's action bar is detached.
        instructionView.release()
        focusView = null
        cameraView = null
        fotoapparat = null
        stopPreview()
        (activity as GallazaMainActivity).setSupportActionBar(null)
        if (overlayLayout != null) {
            // Walk backwards so removing a child does not shift the ones still to visit
            for (i in overlayLayout!!.childCount - 1 downTo 0) {
                // Each overlay child is removed, and then the overlay reference is cleared.
                if (overlayLayout!!.getChildAt(i) != null) {
                    overlayLayout!!.removeViewAt(i)
                }
            }
            overlayLayout = null
        }
    }

    /**
     * Chooses the preview backend. For example, on API 21 or later with CameraX available, the
     * PreviewView is shown and the older cameraView is hidden at the end; otherwise only
     * cameraView is used.
     */
    private fun setUpViews(view: View) {
        // CameraX is used only when the controller has it available and the device runs Lollipop
        // or later. In that case its PreviewView becomes the visible preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            && cameraSessionViewModel.isCameraXAvailable()
        ) {
            // This flag in cameraSessionViewModel is read again by observePreviewVisibility,
            // setClickListeners and the final visibility check below.
            cameraSessionViewModel.setCameraXEnabled(true)
            viewFinder = view.findViewById<PreviewView>(R.id.camerax_view_finder)
            viewFinder?.visibility = View.VISIBLE
            sessionLogger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.tag,
                "camerax_doc_enabled",
                gallazaMainViewModel.gallazaSettings.token
            )
        }
        switchLensButton =
            view.findViewById(R.id.gallaza_imageview_camera_preview_switch_lens)
        flashButton = (
            view.findViewById(R.id.gallaza_imageview_camera_preview_session_toggle_flash)
        )
        view.findViewById<View>(R.id.gallaza_view_camera_preview_session_bottom_action_buttons)
        rootAppBar = view.findViewById(R.id.gallaza_appbarlayout_common)
        // Raised above its siblings so the app bar draws over the preview layers.
        rootAppBar.bringToFront()
        uploadImageButton =
            view.findViewById(R.id.gallaza_imageview_camera_preview_session_upload_photo)
        takePhotoFab =
            view.findViewById(
                R.id.gallaza_fab_camera_preview_session_take_photo
            )
        takePhotoFabIcon =
            view.findViewById(
                R.id.gallaza_imageview_camera_preview_session_take_photo_icon
            )
        view.findViewById<AppCompatImageView>(
            R.id.gallaza_imageview_camera_preview_session_take_photo_icon
        )
        documentTitle =
            view.findViewById(
                R.id.gallaza_textview_camera_session_instructions_information_title
            )
        backImageDefault = (view.findViewById(R.id.gallaza_imageview_common_back_button))
        backTextViewDefault = (view.findViewById(R.id.gallaza_textview_camera_session_back_title))
        cameraView = (
            view.findViewById(
                R.id.gallaza_cameraview_document_camera_preview_session
            )
        )
        focusView = (
            view.findViewById(
                R.id.gallaza_focusview_document_camera_preview_session
            )
        )
        imageView = (
            view.findViewById(
                R.id.gallaza_imageview_camera_preview_session_placeholder_for_cropping
            )
        )
        overlayLayout = (
            view.findViewById(
                R.id.gallaza_relativelayout_document_camera_preview_session_customviewholder
            )
        )
        cornerRadiusDp = -2
        hintText = (
            view.findViewById(
                R.id.gallaza_textview_camera_session_instructions_information_description
            )
        )
        // The overlay holder is always shown, whichever backend is used.
        overlayLayout!!.visibility = View.VISIBLE

        // Hides the older camera view so only the CameraX preview is visible.
        if (cameraSessionViewModel.isCameraXEnabled) {
            cameraView!!.visibility = View.GONE
        }
    }

    private fun observeCurrentStep() {
        // Each step emission reconfigures the whole screen, and null emissions are ignored. The
        // default hint is set before the title so that an additional-step title can replace it
        // with its own description.
        gallazaMainViewModel.currentStepLive.observe(viewLifecycleOwner) { model ->
            if (model == null) {
                return@observe
            }
            instructionViewModel.setInstructionType(model.instructionEnum)
            updateDescriptionText()
            updateDocumentTitle(model.cameraSessionTitleV2)
            setAspectRatio(model.documentCameraFrameRatio)
            // captureLocked is only ever set true here, never false. The lock then goes to
            // instructionView along with the step's upload flag.
            if (gallazaMainViewModel.isInstructionNeeded) {
                captureLocked = true
            }
            instructionView.applyLockState(captureLocked, model.shouldShowUploadButton)
            // The hint view is handed to instructionView before the instructions for this step's
            // information title are shown.
            instructionView.setInformationTextView(hintText)
            sessionInformationTitle = model.sessionInformationTitle
            showInstructions(sessionInformationTitle)
            updateUploadButton(model)
            // Click listeners are bound again on each step emission.
            setClickListeners()
        }
    }

    private fun updateDescriptionText() {
        hintText?.text = getString(
            string.gallaza_document_camera_preview_session_view_information_description_v2
        )
    }

    private fun updateDocumentTitle(cameraSessionTitle: IdentificationStepTextViewModel?) {
        // Handles three title shapes: a string resource, a custom formatted text, or an additional
        // step that sets both the title and the hint. Any other value, including null, leaves the
        // title as it is.
        when (cameraSessionTitle) {
            is IdentificationStepTextViewModelStepIsDefined -> {
                val resource = resources.getString(cameraSessionTitle.resTitle)
                documentTitle.text = resource
            }

            is IdentificationStepTextViewModelStepIsNotDefined -> {
                documentTitle.text = cameraSessionTitle.customFormattedUnknownStepTitle
            }

            is IdentificationAdditionalStepTextViewModelStepIsDefined -> {
                documentTitle.setText(cameraSessionTitle.resTitle)
                hintText?.setText(cameraSessionTitle.resDescriptionFullPart)
            }

            else -> {}
        }
    }

    private fun observePreviewVisibility() {
        // The lens switch is shown only in CameraX mode.
        switchLensButton?.visibility = if (cameraSessionViewModel.isCameraXEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }
        hintText?.visibility = View.VISIBLE

        gallazaMainViewModel.previewLive.observe(viewLifecycleOwner) { showPreview ->
            if (showPreview != null) {
                // true shows the cropping placeholder and false makes it INVISIBLE, so it keeps
                // its layout space; null is ignored.
                imageView.visibility = if (showPreview) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
        }
    }

    private fun initPresenter(view: View) {
        // Gives the instruction view the child fragment manager, the shared view models, the
        // preview views and the view lifecycle owner, so it can react to state on its own.
        instructionView = InstructionView(
            childFragmentManager,
            gallazaMainViewModel,
            view,
            viewLifecycleOwner,
            requireContext(),
            imageView,
            null,
            cameraChildView,
            backImageDefault,
            instructionViewModel
        )
    }

    private fun setClickListeners() {
        // Both back views give the same result as the system back button.
        backTextViewDefault.setOnClickListener { handleBackPressed() }
        backImageDefault.setOnClickListener { handleBackPressed() }
        switchLensButton?.let {
            ViewClickBinder.bindClick(
                button = it
            ) {
                // Works only in CameraX mode. Front switches to back, and any other value switches
                // to front, so a session on the back lens goes to front. On API 21 or later the
                // preview is then restarted to apply the new lens.
                if (cameraSessionViewModel.isCameraXEnabled) {
                    if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                        lensFacing = CameraSelector.LENS_FACING_BACK
                        sessionLogger?.log(
                            GallazaLoggingTypeEnum.CAMERALOG.tag,
                            "cameraX switched to back",
                            gallazaMainViewModel.gallazaSettings.token
                        )
                    } else {
                        lensFacing = CameraSelector.LENS_FACING_FRONT
                        sessionLogger?.log(
                            GallazaLoggingTypeEnum.CAMERALOG.tag,
                            "cameraX switched to front",
                            gallazaMainViewModel.gallazaSettings.token
                        )
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startPreview()
                    }
                }
            }
        }
    }

    private fun observeButtonStates() {
        // Null states are ignored. When taking a photo is enabled, the shutter uses the UnFocused
        // background and tint colours; otherwise it uses the Focused pair. The background tint is
        // set only on API 21 or later.
        gallazaMainViewModel.cameraStateLive.observe(viewLifecycleOwner) { stateViewModel ->
            if (stateViewModel == null) {
                return@observe
            }
            Log.d("buttonsStatesession", stateViewModel.toString())
            if (stateViewModel.isTakePhotoEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    takePhotoFab.backgroundTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor
                            )
                        )
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    takePhotoFab.backgroundTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                            )
                        )
                }
            }
            // The icon tint, the shutter colour filter and the enabled flag are set on every API
            // level and follow the same state.
            val imageViewColor: Int = if (stateViewModel.isTakePhotoEnabled()
            ) {
                R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonUnFocusedTintColor
            } else {
                R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonFocusedTintColor
            }
            tintImageView(takePhotoFabIcon, imageViewColor)
            takePhotoFab.setColorFilter(ContextCompat.getColor(takePhotoFab.context, imageViewColor))
            takePhotoFab.isEnabled = stateViewModel.isTakePhotoEnabled()
        }
        // The upload button follows availability; null is ignored.
        gallazaMainViewModel.availableState.observe(viewLifecycleOwner) {
            if (it != null) {
                uploadImageButton.isEnabled = it
            }
        }
    }

    /**
     * Tints through ImageViewCompat, so the call works on every supported API level.
     */
    private fun tintImageView(imageView: ImageView, @ColorRes color: Int) {
        ImageViewCompat.setImageTintList(
            imageView,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    imageView.context,
                    color
                )
            )
        )
    }

    private fun setUpButtons() {
        ViewClickBinder.bindClick(
            button = takePhotoFab
        ) { onTakePhotoPressed() }

        ViewClickBinder.bindClick(
            button = uploadImageButton
        ) {
            // Polling stops and availability becomes false, which disables the upload button
            // through the observer. The session is marked inactive, and the gallery picker starts
            // from the activity with GALLERY_REQUEST_CODE, so the picked image comes back to the
            // activity, not to this fragment.
            pollHandler.removeCallbacksAndMessages(null)
            if (activity != null) {
                gallazaMainViewModel.setAvailableState(false)
                gallazaMainViewModel.setBackgroundState(true)
                val intent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                (activity as GallazaMainActivity)
                    .setSessionActive(false)
                activity?.startActivityForResult(intent, GallazaMainActivity.GALLERY_REQUEST_CODE)
            }
        }
        // Bound only when the layout has a flash button.
        flashButton?.let {
            ViewClickBinder.bindClick(it) { toggleFlash() }
        }
    }

    private fun onTakePhotoPressed() {
        // On API 21 or later the shutter is repainted in its focused colours at once. The capture
        // then runs only while the fragment is still attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tintImageView(takePhotoFabIcon, R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonFocusedTintColor)
            takePhotoFab.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.gallazaDocumentCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor
                )
            )
        }
        if (activity != null) {
            takePicture()
        }
    }

    private fun toggleFlash() {
        // Sends the same torch command to both camera backends. The safe calls skip whichever one
        // is null, so the command reaches only the backend in use.
        if (!flashEnabled) {
            flashEnabled = true
            fotoapparat?.updateConfiguration(UpdateConfiguration(torch()))
            cameraControl?.enableTorch(true)
            sessionLogger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.tag,
                "camera flash enabled",
                gallazaMainViewModel.gallazaSettings.token
            )
        } else {
            flashEnabled = false
            fotoapparat?.updateConfiguration(UpdateConfiguration(off()))
            cameraControl?.enableTorch(false)
            sessionLogger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.tag,
                "camera flash disabled",
                gallazaMainViewModel.gallazaSettings.token
            )
        }
    }

    private fun handleBackPressed() {
        // The step is logged, and then the use case decides. GO_BACK_TO_PREVIOUS_SCREEN makes the
        // activity navigate back; any other value reports true to resultListener.
        gallazaMainViewModel.loggingUseCase?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onBackPressed - " + gallazaMainViewModel.currentDocument?.currentStep,
            gallazaMainViewModel.gallazaSettings.token
        )
        val handleBackAction =
            gallazaMainViewModel.handleCameraSessionBackActionUseCase.execute()
        when (handleBackAction) {
            HandleBackActionFromCameraSessionEnum.GO_BACK_TO_PREVIOUS_SCREEN -> (activity as GallazaMainActivity).navigateBack()

            else -> resultListener!!.onResult(
                true
            )
        }
    }

    private fun applyTypeface(regularTypeface: Typeface?, boldTypeface: Typeface?) {
        // Only the bold typeface is applied, to the hint and to the back title, and only when it
        // is set.
        if (boldTypeface == null) {
            return
        }
        hintText?.typeface = boldTypeface
        backTextViewDefault.typeface = boldTypeface
    }

    private fun updateUploadButton(model: CurrentStepUIViewModel) {
        // Does nothing once detached. GONE, unlike INVISIBLE, takes the button out of the layout
        // when the step hides upload.
        if (activity == null) {
            return
        }
        if (model.shouldShowUploadButton) {
            uploadImageButton.visibility = View.VISIBLE
        } else {
            uploadImageButton.visibility = View.GONE
        }
    }

}
