/*
 * Runs the document-photo camera screen on one of two camera paths: CameraX when the session view
 * model enables it, and Fotoapparat otherwise or after a CameraX setup failure, when resetCamera
 * switches the flag off. initCameraSession leads through PreviewDisplayCheck, startPreview and
 * CameraBindTask to bind the preview, analysis and capture use cases, while startCamera builds
 * Fotoapparat with tap-to-focus. takePicture and the record-identification polling loop both end
 * in onPhotoCaptured, which hands the frame to the main view model with the preview size and
 * aspect ratio. A registered pre-draw listener turns the aspect ratio into image margins and crop
 * bounds stored in the view model.
 */
package app.camera.document.session

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.camera.layout.CameraLayoutCalculator
import app.identify.ui.camera.CameraPermissionFragment
import app.instructions.view.InstructionView
import com.google.common.util.concurrent.ListenableFuture
import com.gallaza.gallazaSdk.camerasession.ui.model.CropRectangle
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraLibraryEnum
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraXUseCaseFactory
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CustomDocumentImageAnalyser
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FotoapparatCameraLibrary
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FotoapparatFactory
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FrameProcessor
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSource
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.domain.CameraPermissionResultStrategy
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.ui.customviews.CustomViewHolder
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraDisplayHelpers
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallaza.idenfysdk.core.utils.ui.DpToPixelConverter
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.WhenDoneListener
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.continuousFocusVideo
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * None of the view fields is assigned in this class, yet several are read with !! or as lateinit,
 * so they must be set before setAspectRatio, startPreview, showInstructions, onResume or
 * updateImageMargins run.
 */
open class DocumentCameraFragment : CameraPermissionFragment() {
    protected var contentView: View? = null
    protected var cameraView: CameraView? = null
    protected var fotoapparat: Fotoapparat? = null
    protected var focusView: FocusView? = null
    protected var sessionInformationTitle: IntArray? = null
    protected var overlayLayout: RelativeLayout? = null
    protected var hintText: TextView? = null

    /**
     * Its parent is cast to ConstraintLayout in updateImageMargins, so the image must sit directly
     * inside one.
     */
    protected lateinit var imageView: ImageView
    protected lateinit var backImageDefault: ImageView
    protected lateinit var backTextViewDefault: TextView
    protected var flashButton: ImageView? = null
    /**
     * Set by startPreview for CameraX or by handleOnPhotoCapturedBitmap for Fotoapparat frames.
     * onPhotoCaptured reads it, so one of those must have run before any capture or gallery result
     * arrives.
     */
    private lateinit var cameraPreviewSize: CameraViewSize

    /* CameraX */
    protected var preview: Preview? = null
    protected var viewFinder: PreviewView? = null
    /**
     * Both use cases are built in CameraBindTask and bound together with the preview. stopPreview
     * drops imageAnalysis but leaves imageCapture.
     */
    private var imageAnalysis: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null
    protected var camera: Camera? = null

    /**
     * Created in initCameraSession on the CameraX path only. Both takePhoto and
     * PeriodicAnalysisTask read it, so they must not reach it on the CameraX path before that
     * call.
     */
    protected lateinit var customDocumentImageAnalyser: CustomDocumentImageAnalyser
    protected var cameraControl: CameraControl? = null

    /**
     * Kept as three separate handlers so removeCallbacksAndMessages(null) on one clears only its
     * own group: focus resets, the polling loop, or the delayed stop of that loop. Each is built
     * with no looper argument, so it binds to the thread that constructs the fragment.
     */
    protected val focusHandler: Handler = Handler()
    protected val pollHandler: Handler = Handler()
    protected val delayHandler: Handler = Handler()
    /**
     * Runs ImageCapture save callbacks off the main thread and is shut down in onDestroy.
     */
    private var cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    protected var resultListener: ResultCallback? = null

    protected lateinit var frameProcessor: FrameProcessor
    private val layoutCalculator = CameraLayoutCalculator()

    protected lateinit var instructionView: InstructionView

    /**
     * True while no tap-to-focus change is pending. A tap sets it to false; the continuous-focus
     * task sets it back to true, or the tap's callback does when it changes no focus mode.
     */
    private var focusReady: AtomicBoolean
    protected var captureLocked: Boolean
    /**
     * Read by the pre-draw listener. A value of -1.0 makes that listener skip its work and stay
     * registered. The value is also passed along with every captured photo.
     */
    protected var aspectRatio = 1.4367816f.toDouble()
        private set
    /**
     * Registered by setAspectRatio and removed by itself after its first run with a usable ratio.
     */
    protected var preDrawListener: ViewTreeObserver.OnPreDrawListener?

    protected var lensFacing = CameraSelector.LENS_FACING_BACK

    private var cropWidth = 0
    private var cropLeft = 0
    private var cropHeight = 0
    private var cropTop = 0
    /**
     * Converted to pixels in computeCropRect for the crop rectangle's corners.
     */
    protected var cornerRadiusDp: Int

    /**
     * Handed to the Fotoapparat builder as its camera error callback.
     */
    private val errorHandler: (CameraException) -> Unit

    /**
     * A single ContinuousFocusTask instance that is reused for every delayed focus reset.
     */
    protected var focusResetTask: Runnable?
        private set

    init {
        focusReady = AtomicBoolean(true)
        captureLocked = false
        errorHandler = {
            when {
                // When the current document allows a retry, the error only shows the retake
                // button. Otherwise the host activity is told, but only if it is the main
                // activity; any other host gets nothing.
                gallazaMainViewModel.canRetryDocument -> gallazaMainViewModel.retakeButtonState = true
                else -> (activity as? GallazaMainActivity)?.onCameraError()
            }
        }
        cornerRadiusDp = 5
        focusResetTask = ContinuousFocusTask()
        preDrawListener =
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The visible area of the content view for this ratio is turned into left and
                    // top fractions of its size, which updateImageMargins turns back into pixel
                    // margins of the image's parent.
                    if (aspectRatio != -1.0) {
                        val w = contentView!!.width
                        val h = contentView!!.height
                        val visibleArea = CameraDisplayHelpers.getVisibleArea(w, h, aspectRatio)
                        val vLeft = (visibleArea.left / w).toDouble()
                        val hTop = (visibleArea.top / h).toDouble()
                        updateImageMargins(vLeft, hTop, aspectRatio)
                        // Removing the listener here means the margins are applied once per
                        // setAspectRatio call instead of before every frame.
                        contentView!!.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    // Returning true lets the current draw go ahead.
                    return true
                }
            }
    }

    /**
     * Stores the ratio and schedules the margin pass for the next draw, when contentView has its
     * measured size. contentView must already be set.
     */
    protected fun setAspectRatio(aspectRatio: Float) {
        this.aspectRatio = aspectRatio.toDouble()
        contentView!!.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    open fun showInstructions(resIds: IntArray? = null) {
        instructionView.setInstructions(instructionViewModel.instructions)
    }

    /**
     * Delivery is posted to the UI thread and dropped if the fragment has lost its activity or the
     * view model has no current document.
     */
    protected fun onPhotoCaptured(bitmapPhoto: BitmapPhoto, cameraLibraryEnum: CameraLibraryEnum) {
        activity?.runOnUiThread {
            if (getActivity() == null || gallazaMainViewModel.currentDocument == null) {
                return@runOnUiThread
            }

            gallazaMainViewModel.onPhotoCaptured(
                bitmapPhoto,
                cameraPreviewSize,
                PhotoToCroppingType.DOCUMENT,
                false,
                aspectRatio,
                cameraLibraryEnum = cameraLibraryEnum,
            )
            // Signals observers that a photo was delivered.
            gallazaMainViewModel.photoCapturedLive.value = true
        }

        // Two seconds after any capture, the polling loop is stopped by clearing pollHandler. The
        // stop is scheduled even when the UI-thread delivery above is dropped. observeViewModel
        // cancels it when the next or retake button appears.
        delayHandler.postDelayed({ pollHandler.removeCallbacksAndMessages(null) }, PHOTO_CAPTURE_DELAY)
    }

    /**
     * Any result that carries a data Uri is loaded as a full-size bitmap through the content
     * resolver, whatever its request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val selectedImage: Uri? = intent?.data

        if (activity != null) {
            if (selectedImage != null) {
                try {
                    @Suppress("DEPRECATION") val bitmap = MediaStore.Images.Media.getBitmap(activity!!.getContentResolver(), selectedImage)

                    // Gallery images enter the same path as camera frames, with orientation 0 and
                    // PhotoSource.GALLERY as the source. A read failure is only printed, so no
                    // photo arrives.
                    onPhotoCaptured(BitmapPhoto(bitmap, 0), PhotoSource.GALLERY)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Does nothing without camera permission. Otherwise it marks photo taking as started and
     * routes to the CameraX capture type or to a single Fotoapparat frame.
     */
    protected fun takePicture() {
        if (!permissionsDelegateUtil.hasPermissions()) {
            return
        }
        gallazaMainViewModel.onPhotoTakingStarted()

        if (cameraSessionViewModel.isCameraXEnabled) {
            takePhoto(cameraSessionViewModel.photoTakingType)
        } else {
            startFrameAnalysis()
        }
    }

    @SuppressLint("LongLogTag")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val result = permissionsDelegateUtil.onRequestPermissionsResult(requestCode, permissions, grantResults)

        handlePermissionResult(
            result,
            object : CameraPermissionResultStrategy {
                // The cast requires the host to be the main activity. The session is initialised
                // first, so the CameraX flag is settled before the delayed start runs.
                override fun onPermissionGranted() {
                    val activity = getActivity() as GallazaMainActivity

                    activity.setPermissionViewVisible(false)
                    initCameraSession()
                    startCameraDelayed()
                }
            },
        )
    }

    override fun onResume() {
        super.onResume()
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERASESSION.tag,
            "onResume - " + gallazaMainViewModel.currentDocument?.currentStep,
            gallazaMainViewModel.gallazaSettings.token,
        )

        instructionView.resume()

        LoggingHelper.LogLifecycleInfo("onResumeDocumentCameraSession")
        // The camera is restarted on every resume, but only once permission has been granted.
        // Before that, onPermissionGranted performs the start.
        if (cameraPermissionGranted) {
            startCameraDelayed()
        }
    }

    /**
     * After 100 ms, Fotoapparat is started if one exists, which is a no-op on the CameraX path.
     * Polling is then armed through checkRecordIdentification.
     */
    private fun startCameraDelayed() {
        mainHandler.postDelayed(
            {
                fotoapparat?.start()
                checkRecordIdentification()
            },
            START_CAMERA_DELAY,
        )
    }

    /**
     * Only Fotoapparat is stopped here. CameraX use cases stop with the fragment lifecycle they
     * were bound to.
     */
    override fun stopCamera() {
        fotoapparat?.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, takePhoto's IMAGE_CAPTURE branch has no executor to run its callback on.
        cameraExecutor.shutdown()
    }

    /**
     * Posted three seconds after a tap switched Fotoapparat to auto focus. It switches back to
     * continuous focus and ends the pending state.
     */
    private inner class ContinuousFocusTask : Runnable {
        override fun run() {
            fotoapparat?.currentParameters?.whenAvailable(ContinuousFocusCallback())
        }

        private inner class ContinuousFocusCallback : Function1<CameraParameters?, Unit> {
            override fun invoke(parameters: CameraParameters?) {
                applyContinuousFocus(parameters)
            }

            private fun applyContinuousFocus(parameters: CameraParameters?) {
                // Whichever of continuous picture or continuous video focus the camera offers
                // first is applied.
                if (parameters != null && (parameters.focusMode != FocusMode.ContinuousFocusPicture || parameters.focusMode != FocusMode.ContinuousFocusVideo) && fotoapparat != null) {
                    fotoapparat!!.updateConfiguration(
                        UpdateConfiguration.builder()
                            .focusMode(firstAvailable(continuousFocusPicture(), continuousFocusVideo()))
                            .build(),
                    )
                    // Only here, after the continuous mode is requested, do taps on the focus view
                    // work again. If parameters never arrive, or the camera is gone, focusReady
                    // stays false.
                    focusReady.set(true)
                }
            }
        }
    }

    /**
     * Shared end point for Fotoapparat frames and polling frames from either library.
     */
    private fun handleOnPhotoCapturedBitmap(
        bitmap: Bitmap,
        orientation: Int,
    ) {
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "fotoapprat_doc_taken",
            gallazaMainViewModel.gallazaSettings.token,
        )

        val photo = BitmapPhoto(bitmap, orientation)

        // The camera view's current size becomes the preview size sent with the photo. When
        // cameraView is null, the frame is dropped without reaching onPhotoCaptured.
        if (cameraView != null) {
            cameraPreviewSize = CameraViewSize(
                cameraView!!.width,
                cameraView!!.height,
            )

            onPhotoCaptured(
                photo,
                FotoapparatCameraLibrary,
            )
        }
    }

    /**
     * Requires viewFinder to be attached to a display, which PreviewDisplayCheck confirms, because
     * the metrics and rotation are read from that display.
     */
    @RequiresApi(21)
    protected fun startPreview() {
        val metrics = DisplayMetrics()
        viewFinder!!.display.getMetrics(metrics)
        val screenAspectRatio = cameraSessionViewModel.calculateAspectRatio(metrics.widthPixels, metrics.heightPixels)
        val rotation = viewFinder!!.display.rotation

        cameraPreviewSize = CameraViewSize(viewFinder!!.width, viewFinder!!.height)

        // A fixed target resolution is passed to all CameraX use cases, alongside the aspect ratio
        // derived from the screen metrics.
        val size = Size(1080, 1920)

        val cameraSelector = CameraXUseCaseFactory.createCameraSelector(lensFacing)

        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // Binding waits for the camera provider future and runs on the main executor, so
        // CameraBindTask can touch views and bind to the lifecycle.
        cameraProviderFuture.addListener(
            CameraBindTask(cameraProviderFuture, size, screenAspectRatio, rotation, cameraSelector),
            ContextCompat.getMainExecutor(requireContext()),
        )
        setupPreviewTouch()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPreviewTouch() {
        viewFinder?.setOnTouchListener(PreviewTouchListener())
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupFocusTouch() {
        // Touches are consumed while a focus change is pending
        focusView?.setOnTouchListener { _, _ -> !focusReady.get() }
    }

    /**
     * Returns at once while CameraX is enabled, so resetCamera must clear the flag before calling
     * it. True starts the camera after 100 ms; false only builds it, leaving the start to
     * startCameraDelayed.
     */
    protected fun startCamera(useFotoapparatFallback: Boolean) {
        if (cameraSessionViewModel.isCameraXEnabled) {
            return
        }

        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "fotoapparat_doc_enabled",
            gallazaMainViewModel.gallazaSettings.token,
        )

        focusView?.visibility = View.VISIBLE
        cameraView?.visibility = View.VISIBLE

        // The listeners are attached after building, and they work even if building was skipped,
        // because FocusClickListener checks fotoapparat for null.
        startFotoapparat(useFotoapparatFallback)

        focusView?.setOnClickListener(FocusClickListener())
        setupFocusTouch()
    }

    /**
     * Builds nothing unless the fragment is added and both the focus view and the camera view
     * exist. The builder gets frameProcessor and errorHandler.
     */
    private fun startFotoapparat(autoStart: Boolean) {
        val activity = getActivity()

        if (isAdded && activity != null && focusView != null && cameraView != null) {
            fotoapparat = FotoapparatFactory.createBuilder(activity, cameraView!!, focusView!!, frameProcessor, errorHandler).build()

            // The Handler binds to the calling thread's looper, so this path must be entered from
            // a thread that has one.
            if (autoStart) {
                Handler().postDelayed(
                    object : Runnable {
                        override fun run() {
                            startFotoapparatNow()
                        }
                    },
                    START_CAMERA_DELAY,
                )
            }
        }
    }

    private fun startFotoapparatNow() {
        fotoapparat?.start()
    }

    /**
     * frameProcessor delivers one frame to FrameCaptureListener. Without a Fotoapparat instance,
     * no frame is requested.
     */
    private fun startFrameAnalysis() {
        if (fotoapparat != null) {
            frameProcessor.takePhoto(FrameCaptureListener())
        }
    }

    /**
     * Only the CameraX path needs setup here. A new analysis executor is made on each call, since
     * stopPreview shuts the previous one down.
     */
    protected fun initCameraSession() {
        if (cameraSessionViewModel.isCameraXEnabled) {
            cameraSessionViewModel.analysisExecutor = Executors.newSingleThreadExecutor()
            customDocumentImageAnalyser = CustomDocumentImageAnalyser(activity?.applicationContext)

            if (viewFinder != null) {
                // Posting to the view defers the display check until the view is attached. With no
                // view finder at all, the session falls back to Fotoapparat.
                viewFinder!!.post(PreviewDisplayCheck())
            } else {
                resetCamera(null)
            }
        }
    }

    /**
     * IMAGE_ANALYSIS takes the analyser's next frame. IMAGE_CAPTURE takes a full still through
     * ImageCapture. Any other value does nothing.
     */
    private fun takePhoto(takeOption: CameraXPhotoTakingType) {
        if (takeOption == CameraXPhotoTakingType.IMAGE_ANALYSIS) {
            customDocumentImageAnalyser.captureImage(object : CustomDocumentImageAnalyser.OnImageCapturedListener {
                override fun onImageCaptured(bitmap: Bitmap, rotation: Int) {
                    onPhotoCaptured(
                        BitmapPhoto(bitmap, rotation),
                        FotoapparatCameraLibrary,
                    )
                }
            })
        } else if (takeOption == CameraXPhotoTakingType.IMAGE_CAPTURE) {
            gallazaMainViewModel.onPhotoTakingStarted()
            // Every capture overwrites the same cache file.
            val outputFile = File(requireContext().cacheDir, "document.jpg")
            val outputFileOptions = ImageCapture.OutputFileOptions.Builder(outputFile).build()

            imageCapture?.takePicture(
                outputFileOptions,
                cameraExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        // Decoding happens on cameraExecutor. A failed decode or a detached
                        // fragment drops the photo, and only a successful decode is moved to the
                        // UI thread.
                        val bitmap = BitmapFactory.decodeFile(outputFile.path)
                        val requiredActivity = activity

                        if (requiredActivity != null && bitmap != null) {
                            requiredActivity.runOnUiThread(
                                object : Runnable {
                                    override fun run() {
                                        onPhotoCaptured(
                                            BitmapPhoto(bitmap, 0),
                                            FotoapparatCameraLibrary,
                                        )
                                    }
                                },
                            )
                        }
                    }

                    // The saved picture failed, so the next analysed frame is taken instead.
                    override fun onError(exception: ImageCaptureException) {
                        takePhoto(CameraXPhotoTakingType.IMAGE_ANALYSIS)
                    }
                },
            )
        }
    }

    private fun resetCamera(cameraProvider: ProcessCameraProvider?) { // Reset camera in case of an error
        sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "camerax_doc_error",
            gallazaMainViewModel.gallazaSettings.token,
        )

        // The flag must be cleared before startCamera, which returns early while CameraX is
        // enabled. Clearing it also sends later takePicture calls to Fotoapparat.
        cameraSessionViewModel.isCameraXEnabled = false
        cameraProvider?.unbindAll()
        stopPreview()

        // Fall back to Fotoapparat
        startCamera(true)
    }

    /**
     * The view finder is hidden and its reference dropped, so touch focus and later binds no
     * longer see it.
     */
    protected fun stopPreview() {
        viewFinder?.visibility = View.GONE
        preview = null
        viewFinder?.removeAllViews()
        viewFinder?.removeAllViewsInLayout()
        viewFinder = null
        imageAnalysis = null
        camera = null

        // Once shut down, this executor is replaced only by another initCameraSession call.
        cameraSessionViewModel.analysisExecutor?.shutdown()
    }

    /**
     * A single boolean callback. It is stored in resultListener.
     */
    interface ResultCallback {
        fun onResult(value: Boolean)
    }

    /**
     * Runs once the camera provider is ready. It builds and binds the preview, analysis and
     * capture use cases, or falls back to Fotoapparat.
     */
    private inner class CameraBindTask(
        private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        private val size: Size,
        private val screenAspectRatio: Int,
        private val rotation: Int,
        private val cameraSelector: CameraSelector,
    ) : Runnable {
        override fun run() {
            // get() does not block here, because the listener runs only after the future has
            // completed. It sits outside the try, so a failed future is not caught by the fallback
            // below.
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            try {
                preview = CameraXUseCaseFactory.createPreview(size, screenAspectRatio, rotation)
                preview!!.setSurfaceProvider(viewFinder?.surfaceProvider)

                // Without the executor from initCameraSession, analysis cannot run, so the whole
                // CameraX path is abandoned.
                if (cameraSessionViewModel.analysisExecutor != null) {
                    imageAnalysis = CameraXUseCaseFactory
                        .createImageAnalysis(size, screenAspectRatio, rotation)
                    imageAnalysis!!.setAnalyzer(cameraSessionViewModel.analysisExecutor!!, customDocumentImageAnalyser)

                    imageCapture = CameraXUseCaseFactory
                        .createImageCapture(screenAspectRatio, rotation)

                    // Unbinding first releases any use cases from an earlier bind. bindToLifecycle
                    // then ties the camera to this fragment's lifecycle.
                    cameraProvider.unbindAll()

                    camera = cameraProvider
                        .bindToLifecycle(
                            this@DocumentCameraFragment,
                            cameraSelector,
                            preview,
                            imageAnalysis,
                            imageCapture,
                        )

                    cameraControl = camera?.cameraControl
                } else {
                    resetCamera(cameraProvider)
                }
            } catch (e: Throwable) {
                // Any failure while building or binding unbinds everything and switches to
                // Fotoapparat.
                resetCamera(cameraProvider)
            }
        }
    }

    /**
     * On API 21 and above, a missing view finder or display switches to Fotoapparat. Otherwise it
     * starts the preview. Below API 21, neither happens.
     */
    private inner class PreviewDisplayCheck : Runnable {
        override fun run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (viewFinder == null || viewFinder?.display == null) {
                    sessionLogger?.log(
                        GallazaLoggingTypeEnum.CAMERALOG.tag,
                        "camerax_document_error_view_finder_display_null",
                        gallazaMainViewModel.gallazaSettings.token,
                    )
                    resetCamera(null)
                } else {
                    startPreview()
                }
            }
        }
    }

    /**
     * Turns a tap on the view finder into a CameraX autofocus request at the tapped point.
     */
    private inner class PreviewTouchListener : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.action) {
                // The down event is claimed so that the matching up event is delivered to this
                // listener.
                MotionEvent.ACTION_DOWN -> return true

                MotionEvent.ACTION_UP -> {
                    // The factory maps view pixel coordinates into the preview surface's space.
                    // For example, in a 1080 by 1920 view, a tap at (540, 960) becomes the surface
                    // centre.
                    val factory = SurfaceOrientedMeteringPointFactory(
                        (viewFinder!!.width).toFloat(),
                        (viewFinder!!.height).toFloat(),
                    )
                    val point = factory.createPoint(motionEvent.x, motionEvent.y)

                    try {
                        if (camera != null) {
                            val control = camera!!.cameraControl
                            if (control != null) {
                                val focusMeteringAction = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF).apply {
                                    // Without auto-cancel, focus stays locked on the tapped point
                                    // until the next tap.
                                    disableAutoCancel()
                                }.build()
                                control.startFocusAndMetering(focusMeteringAction)
                            }
                        }
                    } catch (_: CameraInfoUnavailableException) {
                    }

                    return true
                }
                else -> return false
            }
        }
    }

    /**
     * Tap-to-focus for Fotoapparat. It switches to auto focus for three seconds, and then
     * ContinuousFocusTask restores continuous focus.
     */
    private inner class FocusClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            if (!focusReady.get()) {
                return
            }
            if (fotoapparat == null) {
                return
            }

            // Set before the asynchronous parameter read, so a second tap during the read is
            // ignored and also consumed by setupFocusTouch.
            focusReady.set(false)
            fotoapparat!!.currentParameters.whenDone(FocusModeCallback())
        }

        /**
         * Null parameters end the pending state at once. A camera already in auto focus also
         * clears it immediately, with no reset scheduled.
         */
        private inner class FocusModeCallback : WhenDoneListener<CameraParameters> {
            override fun whenDone(parameters: CameraParameters?) {
                if (parameters == null) {
                    focusReady.set(true)
                    return
                }

                if (parameters.focusMode != FocusMode.Auto && fotoapparat != null) {
                    fotoapparat!!.updateConfiguration(
                        UpdateConfiguration.builder()
                            .focusMode(firstAvailable(autoFocus()))
                            .build(),
                    )

                    // The delayed reset is the only path that clears focusReady after a mode
                    // change. FOCUS_RESET_DELAY is 3000 ms.
                    if (focusResetTask != null) {
                        focusHandler.postDelayed(focusResetTask!!, FOCUS_RESET_DELAY)
                    }
                } else {
                    focusReady.set(true)
                }
            }
        }
    }

    /**
     * Sends single Fotoapparat frames from startFrameAnalysis into the shared bitmap handler.
     */
    private inner class FrameCaptureListener : FrameProcessor.OnPhotoTakenListener {
        override fun onPhotoTaken(bitmap: Bitmap, orientation: Int, cameraLibrary: String) {
            handleOnPhotoCapturedBitmap(bitmap, orientation)
        }
    }

    /**
     * Takes a frame from whichever library is active and reposts itself every 250 ms, until
     * pollHandler is cleared. onPhotoCaptured clears it two seconds after a delivered frame, so at
     * a steady pace roughly eight more runs follow.
     */
    private inner class PeriodicAnalysisTask : Runnable {
        override fun run() {
            if (cameraSessionViewModel.isCameraXEnabled) {
                customDocumentImageAnalyser.captureImage(object : CustomDocumentImageAnalyser.OnImageCapturedListener {
                    override fun onImageCaptured(bitmap: Bitmap, rotation: Int) {
                        handleOnPhotoCapturedBitmap(bitmap, rotation)
                    }
                })
            } else {
                frameProcessor.takePhoto(object : FrameProcessor.OnPhotoTakenListener {
                    override fun onPhotoTaken(bitmap: Bitmap, orientation: Int, cameraLibrary: String) {
                        handleOnPhotoCapturedBitmap(bitmap, orientation)
                    }
                })
            }
            // The repost happens whether or not the frame request succeeds.
            pollHandler.postDelayed(this, RECORD_IDENTIFICATION_DELAY)
        }
    }

    /**
     * Polling needs partner info, camera permission and the record-identification flag. Without
     * any one of them, no loop starts.
     */
    private fun checkRecordIdentification() {
        val partnerInfo = gallazaMainViewModel.partnerInfo
        if (partnerInfo == null || !permissionsDelegateUtil.hasPermissions()) {
            return
        }
        if (partnerInfo.recordIdentification) {
            // A loop already running is dropped first, so only one polling loop runs at a time.
            pollHandler.removeCallbacksAndMessages(null)
            pollHandler.post(PeriodicAnalysisTask())
        }
    }

    /**
     * The observers follow viewLifecycleOwner, so this must be called after the view exists.
     */
    protected fun observeViewModel() {
        gallazaMainViewModel.nextButtonLive.observe(
            viewLifecycleOwner,
            Observer { nextButtonVisible: Boolean? ->
                if (nextButtonVisible != null && nextButtonVisible == true) {
                    // A pending stop from the last capture is cleared before
                    // checkRecordIdentification posts a new PeriodicAnalysisTask.
                    delayHandler.removeCallbacksAndMessages(null)
                    pollHandler.removeCallbacksAndMessages(null)
                    checkRecordIdentification()
                    instructionView.onNextStep()
                }
            },
        )

        gallazaMainViewModel.retakeButtonLive.observe(
            viewLifecycleOwner,
            Observer { retakeButtonVisible: Boolean? ->
                if (retakeButtonVisible != null && retakeButtonVisible == true) {
                    // On retake, photos recorded for the current step are cleared before polling
                    // restarts. currentDocument must be non-null whenever a use case exists.
                    val recordIdentificationUseCase = gallazaMainViewModel.recordIdentificationUseCase
                    if (recordIdentificationUseCase != null) {
                        recordIdentificationUseCase.clearPhotos(gallazaMainViewModel.currentDocument!!.currentStep)
                    }
                    // The same reset as for the next button: the delayed stop and the running loop
                    // are both cleared, so the new loop is not cut short by an earlier capture.
                    delayHandler.removeCallbacksAndMessages(null)
                    pollHandler.removeCallbacksAndMessages(null)
                    checkRecordIdentification()
                    showInstructions()
                    instructionView.onRetake()
                }
            },
        )
    }

    /**
     * The fractions scale the parent's size into symmetric margins. For a 1080 by 1920 parent with
     * fractions 0.05 and 0.1, the margins are 54 px on the left and right and 192 px on the top
     * and bottom.
     */
    protected fun updateImageMargins(
        leftFraction: Double,
        topFraction: Double,
        aspectRatio: Double,
    ) {
        val params = imageView.layoutParams as ConstraintLayout.LayoutParams
        val parent = imageView.parent as ConstraintLayout
        val w = parent.width
        val h = parent.height
        val margin = (parent.width * leftFraction).toInt()
        val marginTopBottom = (parent.height * topFraction).toInt()

        params.setMargins(
            margin,
            marginTopBottom,
            margin,
            marginTopBottom,
        )

        imageView.layoutParams = params

        val cameraView = this.cameraChildView

        if (cameraView != null) {
            // Only a CustomViewHolder child gets the drawn crop rectangle. The crop bounds below
            // are stored for any first child.
            if (cameraView is CustomViewHolder) {
                val rect = computeCropRect(w, h, margin, marginTopBottom)
                cameraView.setValuesForRectangle(
                    rect.left,
                    rect.top,
                    rect.right,
                    rect.bottom,
                    gallazaMainViewModel.isDesignV2FlowEnabled,
                )
                cameraView.invalidate()
            }

            // The call passes the top margin, side margin, parent height and parent width as left,
            // top, right and bottom, in that order.
            applyCropBounds(marginTopBottom, margin, h, w)
        }
    }

    /**
     * First child of the overlay layout, or null when the overlay or its child is missing.
     */
    protected val cameraChildView: View?
        get() {
            if ((overlayLayout != null) && (overlayLayout!!.getChildAt(0) != null)) {
                return overlayLayout!!.getChildAt(0)
            }

            return null
        }

    /**
     * The rectangle comes from the layout calculator, with the corner radius converted from dp to
     * pixels. It is stored in the view model, and the view model's stored value is what gets
     * returned.
     */
    private fun computeCropRect(
        viewWidth: Int,
        viewHeight: Int,
        horizontalMargin: Int,
        verticalMargin: Int,
    ): CropRectangle {
        val rect = layoutCalculator.calculateCropRectangle(
            viewWidth,
            viewHeight,
            horizontalMargin,
            verticalMargin,
            DpToPixelConverter.dpToPx(cornerRadiusDp),
        )

        gallazaMainViewModel.cropAreaValue = rect
        return gallazaMainViewModel.cropAreaValue
    }

    // Stores the crop bounds derived from the image margins in the view model
    private fun applyCropBounds(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // Traced with the example above (left 192, top 54, right 1920, bottom 1080): cropLeft is
        // 138, cropWidth is 1920 - 384 + 108 = 1644, cropHeight is 1080, and cropTop is always 0.
        cropLeft = left - top
        cropWidth = right - left * 2 + top * 2
        cropHeight = bottom
        cropTop = 0
        gallazaMainViewModel.setCropTop(cropTop)
        gallazaMainViewModel.setCropLeft(cropLeft)
        gallazaMainViewModel.setCropHeight(cropHeight)
        gallazaMainViewModel.setCropWidth(cropWidth)
    }

    /**
     * All delays are in milliseconds: a 3000 ms focus reset, a 250 ms polling interval, a 100 ms
     * camera start and a 2000 ms polling stop after capture.
     */
    companion object {
        private const val FOCUS_RESET_DELAY = (3 * 1000).toLong()
        private const val RECORD_IDENTIFICATION_DELAY: Long = 250
        private const val START_CAMERA_DELAY: Long = 100
        private const val PHOTO_CAPTURE_DELAY: Long = 2000
    }
}
