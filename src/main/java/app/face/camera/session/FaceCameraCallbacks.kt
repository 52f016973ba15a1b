/*
 * Adapts camera-library callbacks for the face screen. The recording listeners pass every frame to
 * the activity-scoped model's recording. The capture listeners hand one photo to the fragment, and
 * a failed CameraX save falls back to the analyser's next frame.
 */
package app.face.camera.session

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.lifecycle.ViewModelProvider
import app.camera.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CustomDocumentImageAnalyser
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FotoapparatCameraLibrary
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FrameProcessor
import io.fotoapparat.result.BitmapPhoto
import java.io.File

/**
 * Without an attached activity, the frame is dropped. runOnUiThread moves the call to the main
 * thread, running it at once when already there, and ViewModelProvider returns the same
 * CameraViewModel that the activity's other screens share.
 */
private fun FaceCameraFragment.recordFrame(bitmap: Bitmap) {
    activity?.let { activity ->
        activity.runOnUiThread { ViewModelProvider(activity).get(CameraViewModel::class.java).recordFrame(bitmap) }
    }
}

/** A CameraX frame kept for the face step's recording. */
class RecordingFaceCallback(private val fragment: FaceCameraFragment) : CustomDocumentImageAnalyser.OnImageCapturedListener {
    /**
     * The rotation is not applied; the frame is recorded as received.
     */
    override fun onImageCaptured(bitmap: Bitmap, rotation: Int) = fragment.recordFrame(bitmap)
}

/** A Fotoapparat frame kept for the face step's recording. */
class RecordingFrameCallback(private val fragment: FaceCameraFragment) : FrameProcessor.OnPhotoTakenListener {
    override fun onPhotoTaken(bitmap: Bitmap, orientation: Int, cameraLibrary: String) = fragment.recordFrame(bitmap)
}

/** The CameraX analyser's frame taken as the face photo. */
class FaceAnalysisCallback(private val fragment: FaceCameraFragment) : CustomDocumentImageAnalyser.OnImageCapturedListener {
    override fun onImageCaptured(bitmap: Bitmap, rotation: Int) {
        // The frame keeps the analyser's rotation and is tagged with the Fotoapparat library
        // value, not the gallery source.
        fragment.onBitmapCaptured(BitmapPhoto(bitmap, rotation), FotoapparatCameraLibrary)
    }
}

/**
 * CameraX's saved picture taken as the face photo; one that cannot be read is dropped. When saving
 * fails, the analyser's next frame is taken instead.
 */
class FaceImageSavedCallback(
    private val fragment: FaceCameraFragment,
    private val photoFile: File,
    private val analyser: CustomDocumentImageAnalyser,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // The decoded file is handed on with rotation 0.
        BitmapFactory.decodeFile(photoFile.path)?.let { fragment.onBitmapCaptured(BitmapPhoto(it, 0), FotoapparatCameraLibrary) }
    }

    override fun onError(exception: ImageCaptureException) {
        analyser.captureImage(FaceAnalysisCallback(fragment))
    }
}
