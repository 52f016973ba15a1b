/*
 * Runs a document-capture camera screen on top of DocumentCameraFragment by binding the layout's
 * views into the base class's fields and reacting to view-model LiveData. The lifecycle sets the
 * order: onCreateView binds views, and onViewCreated builds the InstructionView. onActivityCreated
 * then creates the frame processor, wires capture, applies fonts and registers observers. The
 * currentStepLive observer does most of the work for each step: instruction type, frame ratio,
 * title, hint text, lock state and back controls. The shared captureLocked flag decides hint
 * colours and whether the back controls show; the passport instruction type always forces it on.
 */
package app.camera.document.session

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import app.common.ui.ViewClickBinder
import app.instructions.view.InstructionView
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.DocumentFrameProcessor
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationAdditionalStepTextViewModelStepIsDefined
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.IdentificationStepTextViewModel
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R

class DocumentCameraSessionFragment : DocumentCameraFragment() {

    /**
     * Bound in setupViews and only reached through safe calls, so every title update is skipped if
     * the layout lacks the view.
     */
    private var titleView: TextView? = null
    private var captureButton: AppCompatImageButton? = null

    /**
     * Called from onCreateView, before InstructionView and the observers, because both read the
     * fields set here. CameraX is chosen only on API 21+ and only when the view model reports it
     * available; in that case the viewfinder is shown.
     */
    private fun setupViews(view: View) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(cameraSessionViewModel.isCameraXAvailable()) {
                cameraSessionViewModel.setCameraXEnabled(true)

                viewFinder = view.findViewById(R.id.camerax_view_finder)
                viewFinder?.visibility = View.VISIBLE

                sessionLogger?.log(GallazaLoggingTypeEnum.CAMERALOG.tag, "camerax_doc_enabled", gallazaMainViewModel.gallazaSettings.token)
            }
        }

        titleView = view.findViewById(R.id.document_overlay_title)

        captureButton = view.findViewById(R.id.takePictureButton)
        backImageDefault = view.findViewById(R.id.backImage)
        backTextViewDefault = view.findViewById(R.id.back_text_view)

        cameraView = view.findViewById(R.id.gallaza_camera_view_document_camera_preview_session)
        focusView = view.findViewById(R.id.gallaza_focus_view_document_camera_session)
        imageView = view.findViewById(R.id.imageView)
        overlayLayout = view.findViewById(R.id.custom_shapes)
        hintText = view.findViewById(R.id.camera_session_information_text_view)

        // The !! throws if the inflated layout has no custom_shapes view.
        overlayLayout!!.visibility = View.VISIBLE

        // With CameraX on, the other camera view is hidden so only one preview is visible.
        if (cameraSessionViewModel.isCameraXEnabled){
            cameraView!!.visibility = View.GONE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // contentView is kept because later lookups (observeCurrentStep, showInstructions) search
        // it for the alternative hint text view.
        contentView = inflater.inflate(R.layout.gallaza_document_camera_preview_session_fragment_with_instructions, container, false)
        setupViews(contentView!!)

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        gallazaMainViewModel.setAvailableState(true)

        // Built here rather than in onCreateView because InstructionView needs viewLifecycleOwner,
        // which is only valid once the view exists.
        setupPresenter(view)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // resultListener is assigned only when the host implements ResultCallback; handleBackPress
        // dereferences it with !!.
        if (context is DocumentCameraFragment.ResultCallback) resultListener = context
    }

    override fun onDetach() {
        super.onDetach()
        if (resultListener != null) {
            resultListener = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        frameProcessor = DocumentFrameProcessor(activity)

        setupCaptureButton()

        // Fonts are applied only when the controller has settings; applyTypeface itself returns
        // early when there is no bold face.
        if (GallazaController.getInstance().settings != null) {
            applyTypeface(
                GallazaController.getInstance().settings!!.customRegularFont,
                GallazaController.getInstance().settings!!.customBoldTypeFace
            )
        }

        // Observers are registered after the views are bound. Each is tied to viewLifecycleOwner,
        // so it stops when the view is destroyed.
        observePreviewVisibility()
        observeButtonEnabled()
        observeCurrentStep()

        observeViewModel()
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyDocumentCameraSession")

        sessionLogger?.log(GallazaLoggingTypeEnum.CAMERASESSION.tag, "onDestroy - ", gallazaMainViewModel.gallazaSettings.token)
    }

    override fun onPause() {
        super.onPause()

        // Stops the camera and drops pending poll and delayed callbacks so none run while paused.
        // The next and retake button states are then cleared.
        fotoapparat?.stop()

        pollHandler.removeCallbacksAndMessages(null)
        delayHandler.removeCallbacksAndMessages(null)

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

        // The camera is restarted on every start; the session is only initialised when the
        // permission flag says access was granted.
        startCamera(false)

        if (cameraPermissionGranted) {
            initCameraSession()
        }

        LoggingHelper.LogLifecycleInfo("onStartDocumentCameraSession")
    }

    override fun onDestroyView() {

        LoggingHelper.onDestroyView(DocumentCameraSessionFragment::class.java.simpleName)

        // The pre-draw listener and main-handler callbacks are removed before super.onDestroyView
        // so neither fires against a torn-down view.
        preDrawListener?.let {
            contentView?.viewTreeObserver?.apply {
                this.removeOnPreDrawListener(it)
            }
        }

        preDrawListener = null

        mainHandler.removeCallbacksAndMessages(null)

        super.onDestroyView()

        // InstructionView holds references to this fragment's views, so it is released along with
        // them.
        instructionView.release()

        focusView = null
        cameraView = null
        fotoapparat = null

        stopPreview()

        (activity as GallazaMainActivity).setSupportActionBar(null)

        overlayLayout?.let {
            // Walk backwards so removing a child does not shift the ones still to visit
            for (i in it.childCount - 1 downTo 0) {
                // The null check skips empty slots. Each existing child is removed before the
                // reference to the overlay is dropped.
                if (it.getChildAt(i) != null) {
                    it.removeViewAt(i)
                }
            }
            overlayLayout = null
        }
    }

    private fun setupCaptureButton(){
        captureButton?.apply {
            ViewClickBinder.bindClick(this) {
                onCapturePressed()
            }
        }
    }

    private fun onCapturePressed() {
        // Capture only runs while the fragment is attached to an activity.
        activity?.let {
            takePicture()
        }
    }

    private fun observePreviewVisibility() {
        // The hint and title are forced visible once. previewLive then toggles imageView between
        // VISIBLE and INVISIBLE, which keeps its layout space, and a null value leaves it
        // unchanged.
        hintText?.visibility = View.VISIBLE
        titleView?.visibility = View.VISIBLE
        gallazaMainViewModel.previewLive.observe(viewLifecycleOwner) { isVisible ->
            if(isVisible != null){
                imageView.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    private fun setupPresenter(view: View) {
        instructionView = InstructionView(
            childFragmentManager,
            gallazaMainViewModel,
            view,
            viewLifecycleOwner,
            requireContext(),
            imageView,
            captureButton,
            cameraChildView,
            backImageDefault,
            instructionViewModel
        )
    }

    /**
     * Runs on every step update; each call replaces the previous listeners on both back controls.
     */
    private fun setupClickListeners() {

        backTextViewDefault.setOnClickListener { handleBackPress() }
        backImageDefault.setOnClickListener { handleBackPress() }
    }

    private fun handleBackPress(){
        gallazaMainViewModel.loggingUseCase?.log(GallazaLoggingTypeEnum.CAMERASESSION.tag, "onBackPressed - " + gallazaMainViewModel.currentDocument?.currentStep.toString(), gallazaMainViewModel.gallazaSettings.token)

        // Both back controls report true through resultListener.
        resultListener!!.onResult(true)
    }

    private fun observeButtonEnabled() {
        gallazaMainViewModel.cameraStateLive.observe(viewLifecycleOwner) {
            // A null camera state is ignored. Otherwise the capture button's enabled flag follows
            // isTakePhotoEnabled on every emission.
            if(it == null) return@observe

            Log.d("buttonsStatesession", it.toString())

            captureButton?.isEnabled = it.isTakePhotoEnabled()
        }
    }

    private fun observeCurrentStep() {
        // The order matters: the instruction type is set before showInstructions reads it, and
        // showInstructionText fills the hint before showInstructions may rebuild it for passports.
        gallazaMainViewModel.currentStepLive.observe(viewLifecycleOwner) { currentStepUIViewModel: CurrentStepUIViewModel? ->
            if(currentStepUIViewModel == null) return@observe

            instructionViewModel.setInstructionType(currentStepUIViewModel.instructionEnum)

            setAspectRatio(currentStepUIViewModel.documentCameraFrameRatio)

            updateTitle(currentStepUIViewModel.overlayTitle, currentStepUIViewModel.cameraSessionTitleV2)

            // When instructions are needed, capture is locked and hintText switches to the
            // with-instructions view. Nothing here sets captureLocked back to false, so the lock
            // carries into later steps.
            if (gallazaMainViewModel.isInstructionNeeded) {
                captureLocked = true
                hintText = contentView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
            }
            showInstructionText(currentStepUIViewModel.sessionInformationTitle)

            instructionView.applyLockState(captureLocked,false )
            instructionView.setInformationTextView(hintText)

            // The same info array is kept in sessionInformationTitle and passed on to showInstructions.
            sessionInformationTitle = currentStepUIViewModel.sessionInformationTitle
            showInstructions(sessionInformationTitle)

            setupClickListeners()
        }
    }

    /**
     * Title precedence: a defined additional-step title wins, then a non-null override string,
     * then the resource in pair.first. For five known step resources, a host-app string looked up
     * by name then replaces that resource text. Example: the passport-front step shows
     * gallaza_overlay_title_passport if the app defines it, and otherwise the SDK resource.
     */
    private fun updateTitle(pair: Pair<Int, String?>, identificationStepTextViewModel: IdentificationStepTextViewModel) {
        // With no title view bound, nothing happens at all.
        titleView?.also { titleTextView ->

            if(identificationStepTextViewModel is IdentificationAdditionalStepTextViewModelStepIsDefined){
                titleTextView.setText(identificationStepTextViewModel.resTitle)
                return
            }

            //Override the title here if it is not null.
            if(pair.second != null){
                titleView?.setText(pair.second)
                return
            }

            titleView?.setText(resources.getString(pair.first))

            if (pair.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_front) {
                // getIdentifier returns 0 when no string of that name exists, so the resource text
                // set above stays.
                @SuppressLint("DiscouragedApi", "LocalSuppress") val id =
                    resources.getIdentifier("gallaza_overlay_title_passport", "string", context!!.packageName)
                if (id != 0) {
                    titleView?.setText(resources.getString(id))
                }
            }

            if (pair.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_passport_cover) {
                @SuppressLint("DiscouragedApi", "LocalSuppress") val id =
                    resources.getIdentifier("gallaza_overlay_title_passport_cover", "string", context!!.packageName)
                if (id != 0) {
                    titleView?.setText(resources.getString(id))
                }
            }

            if (pair.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_proof_of_address) {
                @SuppressLint("DiscouragedApi", "LocalSuppress") val id =
                    resources.getIdentifier("gallaza_overlay_title_utility_bill", "string", context!!.packageName)
                if (id != 0) {
                    titleView?.setText(resources.getString(id))
                }
            }

            if (pair.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_front) {
                @SuppressLint("DiscouragedApi", "LocalSuppress") val id =
                    resources.getIdentifier("front_document_element_text", "string", context!!.packageName)
                if (id != 0) {
                    titleView?.setText(resources.getString(id))
                }
            }

            if (pair.first == R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_back) {
                @SuppressLint("DiscouragedApi", "LocalSuppress") val id =
                    resources.getIdentifier("back_document_element_text", "string", context!!.packageName)
                if (id != 0) {
                    titleView?.setText(resources.getString(id))
                }
            }
        }
    }

    /**
     * The array must hold at least two entries, or indexing throws. Example: [A, 0] shows the
     * plain text of A. [A, B] shows part 0, then " B ", then part 2 as spans, and A is unused in
     * that case.
     */
    private fun showInstructionText(resIdArray: IntArray){
        if(resIdArray[1] == 0){
            // If the second element is zero, then set the first element's text to hintText
            hintText?.text = resources.getString(resIdArray[0])
        } else {
            // Otherwise, retrieve the text from the second element and set it to hintText
            val middleText = resources.getString(resIdArray[1])

            hintText?.text = buildInstructionText(middleText)
        }
    }

    /**
     * Builds a three-piece spannable hint from the fixed part 0 and part 2 strings around
     * middleText. When the fragment is detached, it returns an empty builder instead, because the
     * colours need an activity context.
     */
    private fun buildInstructionText(middleText: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()

        if (activity == null) {
            builder.append("")
            return builder
        }

        // Each span covers its whole piece and is exclusive at both ends, so text appended
        // afterwards does not take on its colour.
        fun createSpan(color: ForegroundColorSpan, text: String): SpannableString {
            return SpannableString(text).also {
                it.setSpan(color, 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // Locked: all three pieces use the instruction text colour, so the hint reads as one
        // colour.
        if (captureLocked) {
            builder.append(
                createSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )
            builder.append(
                createSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor
                        )
                    ),
                    " $middleText "
                )
            )
            builder.append(
                createSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            activity!!,
                            R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor
                        )
                    ),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                )
            )
        } else {
            // Unlocked: the outer pieces are black and the middle text is white.
            builder.append(
                createSpan(
                    ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack)),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
                )
            )
            builder.append(
                createSpan(
                    ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaWhite)),
                    " $middleText "
                )
            )
            builder.append(
                createSpan(
                    ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack)),
                    resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
                )
            )
        }

        return builder
    }

    /**
     * Back controls follow captureLocked. The passport type then forces the lock, moves the hint
     * into the with-instructions view and re-renders it, and only then calls the base class.
     */
    override fun showInstructions(resIdArray: IntArray?) {
        if (captureLocked) {
            backImageDefault.visibility = View.GONE
            backTextViewDefault.visibility = View.GONE

        } else {
            backImageDefault.visibility = View.VISIBLE
            backTextViewDefault.visibility = View.VISIBLE
        }

        // The passport step always forces the locked layout, whatever the step said.
        // captureLocked is set before showInstructionText so the rebuilt text takes the locked
        // colours.
        if (instructionViewModel.getInstructionType() == InstructionEnum.PASSPORT) {
            captureLocked = true

            backImageDefault.visibility = View.GONE
            backTextViewDefault.visibility = View.GONE

            // The regular hint view is looked up only to hide it; hintText is then reassigned to
            // the with-instructions view.
            hintText = contentView!!.findViewById(R.id.camera_session_information_text_view)
            hintText?.visibility = View.GONE

            hintText = contentView!!.findViewById(R.id.camera_session_information_text_view_with_instructions)
            hintText?.visibility = View.VISIBLE
            if (resIdArray != null){
                // With a null array the text is not rebuilt, but the colour below is still
                // applied.
                showInstructionText(resIdArray)
            }
            // setTextColor sets the default colour; a spannable hint keeps its own span colours
            // over it, so this mainly affects plain hints.
            hintText?.setTextColor(resources.getColor(R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor))
        }


        super.showInstructions(resIdArray)
    }

    private fun applyTypeface(regularTypeface: Typeface?, boldTypeface: Typeface?) {
        // The return in the lambda leaves applyTypeface, so a null bold face changes nothing
        // instead of throwing.
        requireNotNull(boldTypeface) { return }

        // Only the bold face is used, for the title, the current hint view and the back text.
        titleView?.typeface = boldTypeface
        hintText?.typeface = boldTypeface
        backTextViewDefault.typeface = boldTypeface
    }
}
