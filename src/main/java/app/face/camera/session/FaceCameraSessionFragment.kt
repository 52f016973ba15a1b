/*
 * Runs the face-capture camera screen: it inflates the instruction layout, binds its views, and
 * hands them to an InstructionView. It then keeps the screen in step with LiveData from
 * gallazaMainViewModel and with liveness session responses. Lifecycle order matters: onCreateView
 * binds views, onViewCreated builds instructionView, and onActivityCreated wires clicks and
 * observers. After that, onStart builds the camera, onPause stops it, and onDestroyView clears
 * handlers and view fields. The current-step observer sets the shared isCapturing flag and picks
 * textView, and both decide the text colours and spans used later.
 */
package app.face.camera.session

import app.instructions.view.InstructionView
import app.liveness.state.LivenessSessionResponseState
import app.liveness.state.LivenessSessionStateFailed
import app.liveness.state.LivenessSessionStateStarted
import app.liveness.state.LivenessSessionStateStopped
import app.liveness.state.LivenessSessionStateSucceeded
import app.liveness.state.LivenessSessionStateUnknown
import app.common.ui.ViewClickBinder
import app.identify.liveness.upload.CameraSessionController
import app.identify.liveness.upload.LivenessResponseListener
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.ButtonsState
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.DocumentFrameProcessor
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R
import io.fotoapparat.result.BitmapPhoto

/**
 * As a LivenessResponseListener, the fragment receives the Started, Stopped, Failed and Succeeded
 * states through onLivenessSessionResponse.
 */
class FaceCameraSessionFragment : FaceCameraFragment(), LivenessResponseListener {
    /**
     * Nullable because it is bound in initViews and set back to null in onDestroyView, so every
     * use goes through a safe call.
     */
    private var takePictureButton: AppCompatImageButton? = null

    /**
     * Must run before setupPresenter, because imageView, takePictureButton and backImageDefault
     * are passed into the InstructionView constructor there.
     */
    private fun initViews(view: View) {
        backTextViewDefault = view.findViewById(R.id.back_text_view)
        backImageDefault = view.findViewById(R.id.backImage)
        takePictureButton = view.findViewById(R.id.takePictureButton)
        // looked up but not kept
        view.findViewById<TextView>(R.id.document_overlay_title)
        view.findViewById<ImageView>(R.id.face_shoulder_overlay)
        imageView = view.findViewById(R.id.imageView)
        instructionLivenessPreviewMask = view.findViewById(R.id.gallaza_view_instructions_liveness_mask_preview)
        cameraView = view.findViewById(R.id.gallaza_camera_view_face_camera_preview_session)
        livenessPreviewMask = view.findViewById(R.id.gallaza_view_liveness_mask_preview)
        // The CameraX preview is used only on API 21 and above when the controller has it. The
        // switch is logged through sessionLogger when that is non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cameraSessionViewModel.isCameraXAvailable()) {
            cameraSessionViewModel.setCameraXEnabled(true)
            this.viewFinder = view.findViewById<PreviewView>(R.id.camerax_view_finder)
            viewFinder?.visibility = View.VISIBLE
            sessionLogger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.tag,
                "camerax_face_enabled",
                this.gallazaMainViewModel.gallazaSettings.token
            )
        }
        // When CameraX is on, the legacy cameraView is hidden so only viewFinder shows; the !!
        // throws if the inflated layout lacks that view id.
        if (cameraSessionViewModel.isCameraXEnabled) {
            cameraView!!.visibility = View.GONE
        }
    }

    /**
     * For each non-null step, this picks which information TextView to use and then shows or hides
     * the back controls. It writes the title, margins and colours, and finally passes the lock
     * state and chosen TextView to instructionView. textView must be chosen first, because
     * setInstructionText and updateTextColors both write to it. isCapturing is only ever set to
     * true here, never back to false.
     */
    private fun observeCurrentStep() {
        this.gallazaMainViewModel.currentStepLive.observe(
            viewLifecycleOwner,
            Observer { faceCurrentStepUIViewModel: CurrentStepUIViewModel? ->

                if (faceCurrentStepUIViewModel == null) {
                    return@Observer
                }
                instructionViewModel.setInstructionType(faceCurrentStepUIViewModel.instructionEnum)
                // Instruction mode hides both back controls, which is why updateTextColors leaves
                // the back label alone while capturing.
                if (gallazaMainViewModel.isInstructionNeeded) {
                    isCapturing = true
                    textView =
                        overlayView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
                    backImageDefault.visibility = View.GONE
                    backTextViewDefault.visibility = View.GONE
                } else{
                    textView = overlayView!!.findViewById(R.id.camera_session_information_text_view)
                    backImageDefault.visibility = View.VISIBLE
                    backTextViewDefault.visibility = View.VISIBLE
                }
                setInstructionText(faceCurrentStepUIViewModel.sessionInformationTitle)
                applyFrameRatio(faceCurrentStepUIViewModel.documentCameraFrameRatio)
                updateTextColors()

                // Called after isCapturing is updated above, so the lock state matches the branch
                // just taken.
                instructionView.applyLockState(isCapturing, false)
                instructionView.setInformationTextView(textView)

            })
    }

    /**
     * title holds string resource ids and needs at least two entries. For example, [a, 0] shows
     * getString(a) as plain text. [a, b] shows a three-part styled message with getString(b) in
     * the middle, and index 0 is not read in that case.
     */
    private fun setInstructionText(title: IntArray) {
        if (title[1] == 0) {
            textView?.text = resources.getString(title[0])
        } else {
            textView?.let {
                it.text = buildInformationText(resources.getString(title[1]))
            }
        }
    }

    /**
     * instructionView is created once per view, in onViewCreated, and released in onDestroyView;
     * observeCurrentStep depends on it already existing.
     */
    private fun setupPresenter(view: View) {
        instructionView = (
            InstructionView(childFragmentManager,
                gallazaMainViewModel,
                view,
                viewLifecycleOwner,
                requireContext(),
                imageView,
                takePictureButton,
                null,
                backImageDefault,
                instructionViewModel)
        )
    }

    /**
     * The ratio from the current step goes straight to the inherited margin adjustment.
     */
    private fun applyFrameRatio(cameraFrameRatio: Float) {
        adjustPreviewMargins(cameraFrameRatio)
    }

    /**
     * Enables the capture button from ButtonsState.isTakePhotoEnabled; null emissions are ignored,
     * so the button keeps its last state.
     */
    private fun observeCameraState() {
        gallazaMainViewModel.cameraStateLive.observe(viewLifecycleOwner, Observer { buttonsState: ButtonsState? ->
                if (buttonsState == null) {
                    return@Observer
                }
                Log.d("buttonsStatesession", buttonsState.toString())
                takePictureButton?.isEnabled = (buttonsState.isTakePhotoEnabled())
            })
    }

    /**
     * Runs from onActivityCreated, after initViews has looked up the button; the early return
     * covers a layout without that id.
     */
    private fun setupCaptureButton() {
        if (takePictureButton == null) {
            return
        }
        takePictureButton?.let { ViewClickBinder.bindClick(it) { onTakePictureClick() } }
    }

    /**
     * A tap takes a picture, and does nothing once the fragment is detached.
     */
    private fun onTakePictureClick() {
        if (activity == null) {
            return
        }
        takePicture()
    }

    /**
     * Builds prefix string + " documentType " + suffix string, each with its own colour span.
     * While capturing, all three parts use the instruction colour. Otherwise they are black, white
     * and black, so the document type stands out. For example, "Face" becomes the middle part "
     * Face ". A detached fragment gets an empty builder because there is no activity to read
     * colours from.
     */
    private fun buildInformationText(documentType: String): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder()
        if (activity == null) {
            spannableStringBuilder.append("")
            return spannableStringBuilder
        }
        if (isCapturing) {
            spannableStringBuilder.append(
                createSpannedText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )
            spannableStringBuilder.append(
                createSpannedText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                        )
                    ),
                    " $documentType "
                )
            )
            spannableStringBuilder.append(
                createSpannedText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                )
            )
        } else {
            spannableStringBuilder.append(
                createSpannedText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaBlack
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )
            spannableStringBuilder.append(
                createSpannedText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaWhite
                        )
                    ),
                    " $documentType "
                )
            )
            spannableStringBuilder.append(
                createSpannedText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaBlack
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                )
            )
        }
        return spannableStringBuilder
    }

    /**
     * The span covers the whole string. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended next to it in
     * the builder from taking on this colour.
     */
    private fun createSpannedText(foregroundColorSpan: ForegroundColorSpan, text: String): SpannableString {
        val spannableString = SpannableString(text)
        spannableString.setSpan(
            foregroundColorSpan,
            0,
            spannableString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    /**
     * Only the bold typeface is applied, to the back label and information text; a null bold
     * typeface leaves both unchanged.
     */
    private fun applyCustomFonts(customRegularFont: Typeface?, customBoldFont: Typeface?) {
        if (customBoldFont == null) return
        backTextViewDefault.setTypeface(customBoldFont)
        textView?.setTypeface(customBoldFont)
    }

    /**
     * While capturing, only the information text is recoloured, since the back label is hidden
     * then. Otherwise the back label and the information text each get their face-session colours.
     * A detached fragment returns before any ContextCompat call that needs the activity.
     */
    private fun updateTextColors() {
        if (activity == null) {
            return
        }
        if (isCapturing) {
            textView?.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gallazaInstructionFaceCameraSessionInformationTextViewColor
                )
            )
            return
        } else {
            backTextViewDefault.setTextColor(
                resources.getColor(R.color.gallazaFaceSessionBackTextViewColor)
            )
            textView?.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.gallazaFaceCameraSessionInformationTextViewColor
                )
            )
            return
        }
    }

    /**
     * The current step is logged before the activity handles back. The cast throws a
     * ClassCastException if the host is not an GallazaMainActivity.
     */
    private fun handleBackPress() {
        // The step is logged first, so the log entry exists before the activity may remove this
        // fragment.
        this.gallazaMainViewModel.loggingUseCase?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onBackPressed - " + this.gallazaMainViewModel.currentDocument?.currentStep,
            this.gallazaMainViewModel.gallazaSettings.token
        )
        (activity as GallazaMainActivity).onBackPressed()
    }

    /**
     * The view is inflated without attaching, because the fragment manager adds the returned view
     * itself. overlayView is kept for the later TextView lookups in observeCurrentStep.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        overlayView = (
            inflater.inflate(
                R.layout.gallaza_face_camera_preview_session_fragment_with_instructions,
                viewGroup,
                false
            )
        )
        initViews(overlayView!!)


        return overlayView
    }

    /**
     * The view model is marked available before the InstructionView is built from this view.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        gallazaMainViewModel.setAvailableState(true)
        setupPresenter(view)
    }

    /**
     * By this point instructionView exists, since onViewCreated ran earlier. Every observer is
     * tied to viewLifecycleOwner, so it stops when the view is destroyed.
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        observeFaceDetectionState()
        frameProcessor = DocumentFrameProcessor(activity)
        setupCaptureButton()

        // The settings are read only after a null check, so the fonts are skipped when the
        // controller has none.
        if (GallazaController.getInstance().settings != null) {
            val settings: GallazaSettings = GallazaController.getInstance().settings
            applyCustomFonts(settings.customRegularFont, settings.customBoldTypeFace)
        }

        backImageDefault.setOnClickListener{ handleBackPress() }
        backTextViewDefault.setOnClickListener{ handleBackPress() }
        observeCameraVisibility()
        observeCameraState()
        observeCurrentStep()
        observeViewModelStates()
        LoggingHelper.LogLifecycleInfo("onFaceSessionActivityCreated")
    }

    /**
     * Once liveness results are observed, capture is disabled; it comes back only through a Failed
     * response or a ButtonsState update.
     */
    override fun observeLivenessResult() {
        super.observeLivenessResult()
        takePictureButton?.isEnabled = (false)
    }

    /**
     * The destroy event is written to sessionLogger only when one exists; the step name is fixed
     * to the face step.
     */
    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyFaceCameraSessionFragment")
        if (sessionLogger != null) {
            sessionLogger?.log(
                GallazaLoggingTypeEnum.CAMERASESSION.tag,
                "onDestroy - " + Step.FACE.jsonName,
                this.gallazaMainViewModel.gallazaSettings.token
            )
        }
    }

    /**
     * The camera is stopped, and the next and retake flags are cleared, each time the fragment
     * leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        fotoapparat?.stop()
        this.gallazaMainViewModel.nextButtonState = false
        this.gallazaMainViewModel.retakeButtonState = false
        LoggingHelper.LogLifecycleInfo("onPauseFaceCameraSessionFragment")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopFaceCameraSessionFragment")
    }

    /**
     * fotoapparat is rebuilt on every start because onDestroyView sets it to null. The camera
     * session starts only if permission was already granted.
     */
    override fun onStart() {
        super.onStart()
        buildFotoapparat()

        if (this.cameraPermissionGranted) {
            initCameraSession()
        }
        LoggingHelper.LogLifecycleInfo("onStartFaceCameraSessionFragment")
    }

    /**
     * Pending callbacks on every handler are removed so delayed work cannot touch the views after
     * this point. That includes the 1000 ms liveness restart posted on hideHandler. The view
     * references are then set to null, and the host's CameraSessionController is released when
     * present.
     */
    override fun onDestroyView() {
        LoggingHelper.onDestroyView(FaceCameraSessionFragment::class.java.simpleName)
        mainHandler?.removeCallbacksAndMessages(null)
        super.onDestroyView()
        instructionView.release()
        cameraView = null
        fotoapparat = null
        clearPreview()
        takePictureButton = (null)
        (activity as GallazaMainActivity).setSupportActionBar(null)
        val helper: CameraSessionController? =
            (activity as GallazaMainActivity).getCameraSessionController()
        if (helper != null) {
            helper.release()
        }
        overlayView = null
        uiHandler?.removeCallbacksAndMessages(null)
        analyserHandler?.removeCallbacksAndMessages(null)
        hideHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Started hides the mask. Stopped shows the mask, stops the camera, and restarts the liveness
     * session 1000 ms later. Failed re-enables capture, hides the mask and restarts the camera.
     * Succeeded shows the mask. Any other state leaves the screen unchanged.
     */
    override fun onLivenessSessionResponse(livenessSessionResponseState: LivenessSessionResponseState) {
        if (livenessSessionResponseState is LivenessSessionStateStarted) {
            setLivenessMaskVisible(false)
        } else if (livenessSessionResponseState is LivenessSessionStateStopped) {
            setLivenessMaskVisible(true)
            fotoapparat?.stop()
            // stop the camera once more after a short delay
            val handler = Handler()
            handler.postDelayed({
                fotoapparat?.stop()
            }, 50)
            // The restart runs only if hideHandler is non-null, and it is dropped if onDestroyView
            // clears hideHandler before the 1000 ms pass.
            hideHandler?.postDelayed(
                {
                    livenessViewModel.startSession(
                        activity, true
                    )
                }, 1000
            )
        } else if (livenessSessionResponseState is LivenessSessionStateFailed) {
            takePictureButton?.isEnabled = (true)
            setLivenessMaskVisible(false)
            restartFotoapparat()
        } else if (livenessSessionResponseState is LivenessSessionStateSucceeded) {
            setLivenessMaskVisible(true)
        } else {
            val isUnknown: Boolean = livenessSessionResponseState is LivenessSessionStateUnknown
        }
    }

    /**
     * Callers outside this class show the mask through the same path the Stopped and Succeeded
     * states use.
     */
    override fun showLivenessMask() {
        setLivenessMaskVisible(true)
    }
}
