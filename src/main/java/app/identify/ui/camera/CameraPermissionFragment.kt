/*
 * A base fragment that checks camera permission when its view is created and again on each start,
 * asks for the permission if it is missing, and maps permission results to actions. onCreate gets
 * the activity-scoped CameraViewModel and CameraPresenterState and a fragment-scoped
 * CameraController, and calls setCameraXEnabled(false) on the controller. Subclasses pass each
 * CameraPermissionResult, with their own strategy, to handlePermissionResult. Denials are reported
 * through the shared view model's error event. The camera is stopped when the view is destroyed.
 */
package app.identify.ui.camera

import app.core.base.BaseFragment

import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.core.utils.ExhaustiveUtils
import com.gallaza.gallazaSdk.sharedcamerasession.domain.PermissionsDelegateUtil
import com.gallaza.gallazaSdk.sharedcamerasession.domain.CameraPermissionResultStrategy
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraPermissionResult
import com.gallaza.idenfysdk.core.extensions.livedataextensions.Event

import app.camera.viewmodel.CameraViewModel
import app.instructions.viewmodel.CameraPresenterState
import app.camerasession.viewmodel.CameraController
import app.logging.SessionLogger

open class CameraPermissionFragment : BaseFragment() {
    lateinit var permissionsDelegateUtil: PermissionsDelegateUtil
    /**
     * Only updateCameraPermission writes this; it stays false until onViewCreated runs.
     */
    var cameraPermissionGranted: Boolean = false
        private set
    protected val mainHandler = Handler()
    protected lateinit var gallazaMainViewModel: CameraViewModel
    protected lateinit var instructionViewModel: CameraPresenterState
    protected lateinit var cameraSessionViewModel: CameraController
    /**
     * Null until onCreate copies the logger from the activity-scoped view model.
     */
    protected var sessionLogger: SessionLogger? = null
        private set

    private fun updateCameraPermission() {
        cameraPermissionGranted = permissionsDelegateUtil.hasPermissions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        super.onCreate(savedInstanceState)

        // activity!! throws if the fragment is not attached. The activity-scoped models are shared
        // with other fragments of the same activity, while ViewModelProvider(this) gives each
        // fragment its own CameraController.
        gallazaMainViewModel =
                ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)
        cameraSessionViewModel =
                ViewModelProvider(this).get(CameraController::class.java)
        cameraSessionViewModel.setCameraXEnabled(false)
        instructionViewModel =
                ViewModelProviders.of(activity!!).get(CameraPresenterState::class.java)

        sessionLogger = gallazaMainViewModel.loggingUseCase
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requires an GallazaMainActivity host. The lateinit delegate exists only from here on, so
        // updateCameraPermission must not run earlier.
        permissionsDelegateUtil =
                PermissionsDelegateUtil(this, (activity as GallazaMainActivity).getPermissionsStore())
        updateCameraPermission()
        if (!cameraPermissionGranted) {
            (activity as GallazaMainActivity).setCameraPermissionRequested(true)
            permissionsDelegateUtil.requestCameraPermission()
        }
    }

    override fun onStart() {
        super.onStart()
        // Rechecks on every start, so a permission granted or revoked while the fragment was
        // stopped is picked up.
        updateCameraPermission()
    }

    protected fun emitCameraEvent() {
        // Wrapped in Event(true); Denied and DeniedPermanently both post this same event.
        gallazaMainViewModel.getErrorEventLive().value = Event(true)
    }

    protected fun handlePermissionResult(
        resultResponse: CameraPermissionResult,
        cameraPermissionResultStrategy: CameraPermissionResultStrategy
    ) {
        // exhaustive makes the when cover every CameraPermissionResult. Ignored does nothing, and
        // RequestAgain asks for the permission again through the same delegate.
        ExhaustiveUtils.exhaustive(when (resultResponse) {
            CameraPermissionResult.Granted -> {
                cameraPermissionResultStrategy.onPermissionGranted()
            }

            CameraPermissionResult.RequestAgain -> {
                permissionsDelegateUtil.requestCameraPermission()
            }

            CameraPermissionResult.Denied -> {
                emitCameraEvent()
            }

            CameraPermissionResult.Ignored -> {
            }

            CameraPermissionResult.DeniedPermanently -> {
                emitCameraEvent()
            }
        })
    }

    override fun stopCamera() {
        super.stopCamera()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Called after super.onDestroyView, so the camera is stopped every time the view is torn
        // down.
        stopCamera()
    }
}
