/*
 * Runs a face capture camera screen on either CameraX or the Fotoapparat library, and falls back
 * to Fotoapparat whenever CameraX setup fails. initCameraSession waits for viewFinder to be laid
 * out and then binds preview, analysis and capture use cases. If that fails, handleCameraError
 * turns CameraX off, clears the preview and builds Fotoapparat instead. Fotoapparat frames and
 * gallery picks go through onBitmapCaptured, which stores the photo in the main view model and
 * then either hands off to liveness checking or reports the capture. While recordIdentification is
 * on, a loop on uiHandler grabs a frame every 250 ms; hideHandler stops it 2 s after a capture,
 * and the next and retake observers restart it.
 */
package app.face.camera.session

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraLibraryEnum
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraXUseCaseFactory
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CustomDocumentImageAnalyser
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.DocumentFrameProcessor
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FotoapparatCameraLibrary
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FotoapparatFactory
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FrameProcessor
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSource
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.domain.CameraPermissionResultStrategy
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType
import com.gallaza.idenfyliveness.Result
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import io.fotoapparat.Fotoapparat
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.view.CameraView
import app.face.liveness.FaceLivenessViewModel
import app.identify.ui.camera.CameraPermissionFragment
import app.instructions.view.InstructionView
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraDisplayHelpers
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Open base for the face camera screens. observeLivenessResult casts this to
 * FaceCameraPreviewFragment or FaceCameraSessionFragment depending on isDesignV2FlowEnabled, so a
 * running instance is expected to be one of those two.
 */
open class FaceCameraFragment : CameraPermissionFragment() {

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment. uiHandler
     * carries the recording loop, and clearing its callbacks is how that loop is stopped.
     */
    protected val uiHandler = Handler()
    protected val analyserHandler = Handler()
    /**
     * Holds the 2 s timer from onBitmapCaptured that stops the recording loop; the button
     * observers clear it before restarting recording.
     */
    protected val hideHandler = Handler()
    /**
     * Passed to the Fotoapparat builder in buildFotoapparat as its camera error callback. In the
     * retry case it only switches the loading indicator on.
     */
    private val errorHandler: (CameraException) -> Unit = {
        // Retry when allowed, otherwise report the camera error
        if (gallazaMainViewModel.canRetryFace()) {
            gallazaMainViewModel.setLoadingVisible(true)
        } else {
            (activity as? GallazaMainActivity)?.onCameraError()
        }
    }
    /**
     * Fed to CameraXUseCaseFactory.createCameraSelector in configureCameraX; it starts on the
     * front lens.
     */
    protected var lensFacing: Int = CameraSelector.LENS_FACING_FRONT

    /**
     * Runs the ImageCapture save callback in takePhoto. It is created once per fragment instance
     * and shut down in onDestroy.
     */
    private var cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    protected var cameraView: CameraView? = null
    protected var overlayView: View? = null
    protected var textView: TextView? = null
    protected var fotoapparat: Fotoapparat? = null
    protected var preview: Preview? = null
    protected var viewFinder: PreviewView? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null
    protected var isCapturing: Boolean = false
    protected lateinit var livenessPreviewMask: View
    protected lateinit var instructionLivenessPreviewMask: View
    protected lateinit var imageView: ImageView
    protected lateinit var backImageDefault: ImageView
    protected lateinit var backTextViewDefault: TextView

    /**
     * Shrinks imageView to the visible area that CameraDisplayHelpers computes from the parent's
     * current size and the given margin. The parent must already be laid out, otherwise its width
     * and height are still 0.
     */
    protected fun adjustPreviewMargins(margin: Float) {
        /**
         * Adjust the layout margins for imageView
         */
        val params = (imageView.layoutParams as ConstraintLayout.LayoutParams)
        val parent = imageView.parent as ConstraintLayout
        val visibleArea = CameraDisplayHelpers.getVisibleArea(parent.width, parent.height, margin.toDouble())
        // The left inset is reused for the right and the top inset for the bottom, so the image
        // stays centred in the parent.
        params.setMargins(visibleArea.left.toInt(), visibleArea.top.toInt(), visibleArea.left.toInt(), visibleArea.top.toInt())
        imageView.layoutParams = params
    }

    /**
     * Set by configureCameraX or startFrameProcessing. onBitmapCaptured reads it in every branch
     * past its null checks, so one of those two must have run first.
     */
    private lateinit var cameraPreviewSize: CameraViewSize

    /**
     * Assigned only in the CameraX branch of initCameraSession, so every captureImage call on it
     * depends on that branch having run.
     */
    protected lateinit var customFaceImageAnalyser: CustomDocumentImageAnalyser
    protected lateinit var frameProcessor: DocumentFrameProcessor
    protected lateinit var livenessViewModel: FaceLivenessViewModel
    protected lateinit var instructionView: InstructionView

    /**
     * Receives the Camera returned by bindToLifecycle in configureCameraX; it does nothing here.
     */
    protected fun onCameraAttached(camera: Camera?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the view model to the activity gives this fragment the same
        // FaceLivenessViewModel instance as other fragments of that activity.
        livenessViewModel = ViewModelProviders.of(activity!!).get(FaceLivenessViewModel::class.java)
        LoggingHelper.LogLifecycleInfo("onFaceSessionOnCreate")
    }

    @SuppressLint("LongLogTag")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a granted result is handled here. The permission view is hidden, the camera session
        // is initialised, and then restartFotoapparat both starts Fotoapparat, if it exists, and
        // schedules recording.
        handlePermissionResult(
            permissionsDelegateUtil.onRequestPermissionsResult(requestCode, permissions, grantResults),
            object : CameraPermissionResultStrategy {
                override fun onPermissionGranted() {
                    (activity as GallazaMainActivity).setPermissionViewVisible(false)
                    initCameraSession()
                    restartFotoapparat()
                }
            })
    }

    /**
     * The next and retake observers both cancel pending work on both handlers before restarting
     * recording. Without clearing hideHandler, a stop timer still pending from the last capture
     * would kill the new loop.
     */
    protected fun observeViewModelStates() {
        gallazaMainViewModel.nextButtonLive.observe(viewLifecycleOwner, Observer<Boolean> { isVisible ->
            if (isVisible == true) {

                hideHandler.removeCallbacksAndMessages(null)
                uiHandler.removeCallbacksAndMessages(null)

                // Restart the recording process
                scheduleRecording()

                instructionView.onNextStep()
            }
        })
        // Retake also clears the recorded photos of the current step before restarting. This needs
        // currentDocument to be non-null.
        gallazaMainViewModel.retakeButtonLive.observe(viewLifecycleOwner, Observer<Boolean> { isVisible ->
            if (isVisible == true) {
                //
                //  Also remove recorded images.
                //
                gallazaMainViewModel.recordIdentificationUseCase?.clearPhotos(gallazaMainViewModel.currentDocument!!.currentStep)

                hideHandler.removeCallbacksAndMessages(null)
                uiHandler.removeCallbacksAndMessages(null)

                // Restart the recording process
                scheduleRecording()

                instructionView.onRetake()
            }
        })
    }

    protected fun observeCameraVisibility() {
        //
        //  Toggles the imageView visibility.
        //
        gallazaMainViewModel.previewLive.observe(viewLifecycleOwner, Observer<Boolean> {
            // A null value is ignored. False uses INVISIBLE rather than GONE, so the image keeps
            // its layout space.
            if (it != null) {
                imageView.visibility = if (it) View.VISIBLE else View.INVISIBLE
            }
        })
    }
    /**
     * Starts the periodic frame grab used for identification recording. It needs both camera
     * permission and partnerInfo.recordIdentification; partnerInfo must be non-null here.
     */
    private fun scheduleRecording() {
        if (!permissionsDelegateUtil.hasPermissions()) {
            return
        }

        if (!gallazaMainViewModel.partnerInfo!!.recordIdentification) {
            return
        }

        val recordingRunnable = object : Runnable {
            override fun run() {
                /**
                 * The CameraX flow uses the image analyser, the fotoapparat flow uses the frame processor.
                 */
                if (cameraSessionViewModel.isCameraXEnabled()) {
                    // The fragment is passed to the callbacks.
                    customFaceImageAnalyser.captureImage(RecordingFaceCallback(this@FaceCameraFragment))
                } else {
                    // In the Fotoapparat flow the grab goes through frameProcessor and a
                    // RecordingFrameCallback that holds this fragment.
                    frameProcessor.takePhoto(RecordingFrameCallback(this@FaceCameraFragment))
                }
                // The runnable reposts itself, so it keeps firing every 250 ms until uiHandler's
                // callbacks are cleared. After a capture, the 2000 ms stop timer lets about 8 more
                // grabs run.
                uiHandler.postDelayed(this, 250)
            }
        }
        // A loop already running is dropped first, so only one recording loop runs at a time.
        uiHandler.removeCallbacksAndMessages(null)
        uiHandler.post(recordingRunnable)
    }

    /**
     * IMAGE_ANALYSIS takes the analyser's next frame. IMAGE_CAPTURE writes a JPEG to face.jpg in
     * the cache dir, overwriting the previous one, and the result is delivered on cameraExecutor.
     * Nothing is captured if imageCapture has not been built.
     */
    private fun takePhoto(type: CameraXPhotoTakingType) {
        when (type) {
            CameraXPhotoTakingType.IMAGE_ANALYSIS -> {
                customFaceImageAnalyser.captureImage(FaceAnalysisCallback(this))
            }
            CameraXPhotoTakingType.IMAGE_CAPTURE -> {
                gallazaMainViewModel.onPhotoTakingStarted()
                val context = requireContext()
                val photoFile = File(context.cacheDir, "face.jpg")
                val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
                imageCapture?.takePicture(outputOptions, cameraExecutor, FaceImageSavedCallback(this, photoFile, customFaceImageAnalyser))
            }
        }
    }

    /**
     * Does nothing without camera permission. Otherwise it marks photo taking as started and
     * routes to CameraX capture or Fotoapparat frame processing, depending on the session view
     * model's current mode.
     */
    protected fun takePicture() {
        if (!permissionsDelegateUtil.hasPermissions()) {
            return
        }
        gallazaMainViewModel.onPhotoTakingStarted()

        if (cameraSessionViewModel.isCameraXEnabled()) {
            takePhoto(cameraSessionViewModel.photoTakingType)
        } else {
            startFrameProcessing()
        }
    }

    /**
     * Each call creates a fresh analysis executor; clearPreview later shuts it down. Posting to
     * viewFinder defers setup until the view is attached, so its display and size are available.
     * Below API 21 the posted work does nothing, and a missing viewFinder falls straight back to
     * Fotoapparat.
     */
    protected fun initCameraSession() {
        if (cameraSessionViewModel.isCameraXEnabled()) {
            cameraSessionViewModel.analysisExecutor = Executors.newSingleThreadExecutor()

            customFaceImageAnalyser = CustomDocumentImageAnalyser(activity?.applicationContext)

            if (viewFinder == null) {
                handleCameraError(null)
            } else {
                viewFinder!!.post(object : Runnable{
                    override fun run() {
                        // Bind use cases
                        if (Build.VERSION.SDK_INT >= 21) {

                            //checks in case the viewfinder has no display set or is null to prevent crashes
                            if (viewFinder == null || viewFinder?.display == null) {
                                // The same check runs again inside the posted runnable, because
                                // the view may have been cleared or detached before the runnable
                                // ran.
                                sessionLogger?.log(GallazaLoggingTypeEnum.CAMERALOG.tag, "camerax_face_error_view_finder_display_null", gallazaMainViewModel.gallazaSettings.token)

                                handleCameraError(null);
                                return
                            }

                            configureCameraX()
                        }
                    }
                })
            }
        }
    }

    /**
     * Does nothing while fotoapparat is null. Each frame taken records cameraView's size as the
     * preview size and is then passed to onBitmapCaptured, tagged with the Fotoapparat library.
     */
    private fun startFrameProcessing() {
        fotoapparat?.apply {
            frameProcessor.takePhoto(object : FrameProcessor.OnPhotoTakenListener {
                override fun onPhotoTaken(
                        bitmap: Bitmap, orientation: Int, processingType: String
                ) {


                    //log before capturing faces
                    sessionLogger?.log(GallazaLoggingTypeEnum.CAMERALOG.tag, "fotoapprat_face_taken", gallazaMainViewModel.gallazaSettings.token)

                    val photo = BitmapPhoto(bitmap, orientation)
                    cameraPreviewSize = CameraViewSize(cameraView!!.width, cameraView!!.height)
                    onBitmapCaptured(photo, FotoapparatCameraLibrary)
                }
            })
        }
    }

    /**
     * CameraX is disabled before buildFotoapparat runs, because buildFotoapparat returns early
     * while CameraX is enabled. The provider is null when the failure happened before a provider
     * was obtained.
     */
    private fun handleCameraError(provider: ProcessCameraProvider?) {
        sessionLogger?.log(GallazaLoggingTypeEnum.CAMERALOG.tag, "camerax_face_error", gallazaMainViewModel.gallazaSettings.token);
        cameraSessionViewModel.setCameraXEnabled(false);
        provider?.unbindAll();

        //we clear the preview
        clearPreview();

        //fall back to fotoapparat
        buildFotoapparat(true)
    }

    /**
     * The photo work runs on the UI thread and stops if the activity, cameraView or current
     * document is gone. A pending photo subject hands off to liveness. If partnerInfo's
     * zoomLiveliness flag is set, the liveness-not-integrated error is raised instead. Otherwise
     * the photo is reported as a FACE crop with flash off, and retake is shown.
     */
    fun onBitmapCaptured(bitmapPhoto: BitmapPhoto, cameraLibraryEnum: CameraLibraryEnum) {
        activity?.runOnUiThread(object : Runnable{
            override fun run() {
                if (activity == null || cameraView == null || gallazaMainViewModel.currentDocument == null) {
                    return
                }

                //
                // Store the captured photo, its preview size and the camera library used
                //

                gallazaMainViewModel.setSavedPhoto(bitmapPhoto)
                gallazaMainViewModel.setSavedPreviewSize(cameraPreviewSize)
                gallazaMainViewModel.setSavedCameraLibrary(cameraLibraryEnum)

                if (gallazaMainViewModel.isPhotoSubjectPending()) {
                    observeLivenessResult()
                } else {
                    if (gallazaMainViewModel.partnerInfo != null) {
                        if (gallazaMainViewModel.partnerInfo!!.zoomLiveliness) {
                            gallazaMainViewModel.setGallazaErrorSync(GallazaError(GallazaErrorResponse(ErrorsHelper.LIVENESS_SDK_NOT_INTEGRATED, "Liveness SDK module not integrated in the app module. Check documentation for integrating liveness SDK"), true, 1200))
                            return
                        }
                    }

                    gallazaMainViewModel.onPhotoCaptured(
                            bitmapPhoto,
                            cameraPreviewSize,
                            PhotoToCroppingType.FACE,
                            isFlashEnabled = false,
                            cameraLibraryEnum = cameraLibraryEnum
                    )

                    gallazaMainViewModel.setFaceRetakeVisible(true)
                }
            }
        })

        // The recording stop timer is posted on every call, including ones where the UI-thread
        // work returned early, so recording ends 2 s after any capture.
        hideHandler.postDelayed(
                object : Runnable {
                    override fun run() {
                        uiHandler.removeCallbacksAndMessages(null);
                    }
                }, 2000);

    }

    /**
     * Any result carrying a data Uri is treated as a picked image, whatever the request or result
     * code. It is loaded with orientation 0 and tagged as a gallery photo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val data: Uri? = intent?.data
        if (activity == null || data == null) return
        try {
            onBitmapCaptured(
                BitmapPhoto(
                    MediaStore.Images.Media.getBitmap(
                        activity!!.contentResolver,
                        data
                    ), 0
                ), PhotoSource.GALLERY
            )
        } catch (e: Exception) {
            // a picked image that cannot be loaded is ignored
        }
    }

    /**
     * Each non-null emission registers another one-shot observer on the liveness result.
     */
    protected fun observeFaceDetectionState() {
        gallazaMainViewModel.photoObserverLive.observe(viewLifecycleOwner, Observer<Boolean> {
            // Whenever photoObserver is triggered, the liveness result is observed

            if (it != null) {
                observeLivenessResult()
            }
        })

    }

    /**
     * Fotoapparat is restarted, and recording rescheduled, only when camera permission is already
     * granted.
     */
    override fun onResume() {
        super.onResume()
        instructionView.resume()
        if (cameraPermissionGranted) {
            restartFotoapparat()
        }
        sessionLogger?.log(GallazaLoggingTypeEnum.CAMERASESSION.tag, "onResume - " + Step.FACE.name, gallazaMainViewModel.gallazaSettings.token)
        LoggingHelper.LogLifecycleInfo("onResumeFaceCameraSessionFragment");

    }

    protected fun restartFotoapparat() {
        // Start is issued twice, at 100 ms and at 200 ms. Only the first also schedules recording,
        // which replaces any recording loop already running.
        mainHandler.postDelayed(object : Runnable{
            override fun run() {
                fotoapparat?.start()
                scheduleRecording()
            }
        }, 100)
        Handler().postDelayed(object : Runnable{
            override fun run() {
                fotoapparat?.start()
            }
        }, 200)
    }
    /**
     * Detaches and hides the CameraX preview and drops the preview and analysis references.
     * viewFinder is null afterwards, so a later CameraX attempt in this fragment takes the
     * viewFinder == null branch.
     */
    protected fun clearPreview() {
        viewFinder?.visibility = View.GONE;

        preview = null;
        //we remove all the views
        viewFinder?.removeAllViews();
        viewFinder?.removeAllViewsInLayout();
        viewFinder = null;
        imageAnalysis = null;
        val executor = cameraSessionViewModel.analysisExecutor
        executor?.shutdown()

    }
    /**
     * Requires viewFinder to be attached with a display. Aspect ratio and rotation come from that
     * display, and the preview size from the view's own size. The use cases are built for a
     * 1080x1920 target, and binding runs on the main executor once the provider future completes.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    protected fun configureCameraX() {

        // Get screen metrics used to setup the camera
        val metrics = DisplayMetrics().also { viewFinder!!.display.getMetrics(it) }
        val screenAspectRatio = cameraSessionViewModel.calculateAspectRatio(metrics.widthPixels, metrics.heightPixels)

        val rotation = viewFinder!!.display.rotation
        cameraPreviewSize = CameraViewSize(viewFinder!!.width, viewFinder!!.height)

        val imageTargetSize = Size(1080, 1920)

        // Build the camera selector
        val cameraSelector = CameraXUseCaseFactory.createCameraSelector(lensFacing)

        // Get a new CameraProvider
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        cameraProviderFuture.addListener(
            object:Runnable{
                override fun run() {
                    val cameraProvider = cameraProviderFuture.get()
                    try {
                        preview = CameraXUseCaseFactory.createPreview(
                            imageTargetSize,
                            screenAspectRatio,
                            rotation
                        )
                        preview!!.setSurfaceProvider(viewFinder?.getSurfaceProvider())

                        // A null analysis executor means no analysis use case can be attached, so
                        // this case falls back to Fotoapparat like a failure.
                        if(cameraSessionViewModel.analysisExecutor !== null) {
                            imageAnalysis = CameraXUseCaseFactory.createImageAnalysis(
                                imageTargetSize, screenAspectRatio, rotation
                            ).apply {
                                setAnalyzer(cameraSessionViewModel.analysisExecutor!!, customFaceImageAnalyser)
                            }

                            imageCapture = CameraXUseCaseFactory.createImageCapture(screenAspectRatio, rotation)


                            // Must unbind the use-cases before rebinding them
                            cameraProvider.unbindAll()
                            // Use cases are bound to the fragment's lifecycle, not the view's, so
                            // CameraX stops and starts with the fragment itself.
                            onCameraAttached(
                                cameraProvider.bindToLifecycle(
                                    this@FaceCameraFragment , cameraSelector, preview, imageAnalysis, imageCapture
                                )
                            ) }else{
                            handleCameraError(cameraProvider);

                        }

                    } catch (exc: Exception) {

                        //fall back to fotoapparat on any failure
                        handleCameraError(cameraProvider);

                    } catch (exc: Throwable) {

                        // Errors that are not Exceptions also fall back, so any throwable during
                        // binding ends in Fotoapparat.
                        handleCameraError(cameraProvider);

                    }
                }


            }, ContextCompat.getMainExecutor(requireContext()))
    }
    /**
     * Builds Fotoapparat only when CameraX is off and the fragment is added with an activity and a
     * cameraView. It uses frameProcessor for frames and errorHandler for failures. With retry it
     * starts itself at 100 ms and 200 ms; otherwise starting is left to restartFotoapparat.
     */
    protected fun buildFotoapparat(retry: Boolean = false) {
        if (cameraSessionViewModel.isCameraXEnabled()) {
            return
        }

        sessionLogger?.log(GallazaLoggingTypeEnum.CAMERALOG.tag, "fotoapparat_face_enabled", gallazaMainViewModel.gallazaSettings.token)
        val safeActivity = activity
        val safeCameraView = cameraView

        if (isAdded && safeActivity != null && safeCameraView != null) {
            cameraView?.visibility = View.VISIBLE
            fotoapparat = FotoapparatFactory.createBuilder(
                    safeActivity,
                    cameraView!!,
                    null,
                    frameProcessor,
                    errorHandler
            ).build()
            if (retry) {
                Handler().postDelayed(object : Runnable{
                    override fun run() {
                        fotoapparat?.start()
                    }
                }, 100)
                Handler().postDelayed(object : Runnable{
                    override fun run() {
                        fotoapparat?.start()
                    }
                }, 200)
            }
        }
    }


    /**
     * Reacts to a single liveness result. A Success whose first value is true starts the
     * activity's liveness helper with this fragment as the matching subclass. A false first value
     * raises the face liveness error, but only while attached. Null or non-Success results are
     * ignored.
     */
    open fun observeLivenessResult(){
        observeOnce(livenessViewModel.livenessResult,viewLifecycleOwner,Observer{ response ->
            if(response !=null){
                if(response is Result.Success){

                    if(response.data.first){
                        val fragment:FaceCameraFragment
                        if(gallazaMainViewModel.isDesignV2FlowEnabled){
                            fragment = this@FaceCameraFragment as FaceCameraPreviewFragment
                        }else {
                            fragment = this@FaceCameraFragment as FaceCameraSessionFragment
                        }
                        (activity as GallazaMainActivity).livenessHelper?.startLiveness(viewLifecycleOwner,fragment)

                    }else{
                        //dispatch the error

                        if(activity!=null){


                            gallazaMainViewModel.setGallazaErrorSync(GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                                    ErrorsHelper.getErrorMessageFromIdentifier(activity!!,
                                        ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER)
                                ), true, 1200
                            ))

                        }
                    }
                }
            }
        })

    }
    /**
     * Both masks always change together, and GONE frees their layout space.
     */
    protected fun setLivenessMaskVisible(isVisible: Boolean) {
        if (isVisible) {
            livenessPreviewMask.visibility = View.VISIBLE
            instructionLivenessPreviewMask.visibility = View.VISIBLE
        } else {
            livenessPreviewMask.visibility = View.GONE
            instructionLivenessPreviewMask.visibility = View.GONE
        }
    }

    /**
     * Only Fotoapparat is stopped here; the CameraX use cases follow the fragment lifecycle they
     * were bound to.
     */
    override fun stopCamera() {
        fotoapparat?.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopCamera()

    }

    /**
     * cameraExecutor is never recreated, so no image capture can run after this point.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

}
