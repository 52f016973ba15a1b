/*
 * Starts a liveness session for the face screen and turns each module callback into a
 * LivenessSessionResponseState for that screen; a passed scan also goes to CameraViewModel. It
 * keeps a CameraSessionController for the running session and stops the session when the given
 * lifecycle is destroyed.
 */
package app.identify.liveness

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.camera.viewmodel.CameraViewModel
import app.face.camera.session.FaceCameraFragment
import app.identify.liveness.upload.CameraSessionController
import app.identify.liveness.upload.LivenessResponseListener
import app.liveness.state.LivenessSessionStateFailed
import app.liveness.state.LivenessSessionStateStarted
import app.liveness.state.LivenessSessionStateStopped
import app.liveness.state.LivenessSessionStateSucceeded
import com.gallaza.idenfyliveness.IdenfyLiveness
import com.gallaza.idenfyliveness.LivenessListener

/**
 * Runs the liveness module's session for the face screen, which follows its states; a passed
 * check goes to the view model with the face photo.
 */
class LivenessHelper(private val viewModel: CameraViewModel) {
    var cameraSessionController: CameraSessionController? = null
        private set

    fun startLiveness(lifecycleOwner: LifecycleOwner, fragment: FaceCameraFragment) {
        // The fragment must implement LivenessResponseListener; otherwise this cast throws
        // ClassCastException before any session starts.
        val listener = fragment as LivenessResponseListener
        listener.showLivenessMask()
        val session = IdenfyLiveness.startSession(object : LivenessListener {
            override fun onStarted() = listener.onLivenessSessionResponse(LivenessSessionStateStarted)

            override fun onStopped() = listener.onLivenessSessionResponse(LivenessSessionStateStopped)

            override fun onSucceeded(faceScan: String) {
                // The screen hears of the success before the view model receives the scan.
                listener.onLivenessSessionResponse(LivenessSessionStateSucceeded)
                viewModel.onLivenessSucceeded(faceScan)
            }

            override fun onFailed(reason: String) = listener.onLivenessSessionResponse(LivenessSessionStateFailed)
        })
        // Each start replaces the controller, so it always refers to the latest session.
        cameraSessionController = CameraSessionController(session)
        // Stops the session when the owner is destroyed, even if nothing ever calls release.
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                session.stop()
            }
        })
    }
}
