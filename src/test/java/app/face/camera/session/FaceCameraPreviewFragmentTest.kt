/*
 * Covers the V2 face camera screen, reached after the passport front is captured: face capture and
 * upload, lens switching, a gallery face and back. openFaceStep asserts that the face screen is
 * shown before each test goes on. The stub's lens is reset to 1 afterwards.
 */
package app.face.camera.session

import android.app.Activity
import app.camera.viewmodel.CameraViewModel
import app.testing.ScreenTestBase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.stub.camera.StubCameraDevice
import com.gallazaSdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FaceCameraPreviewFragmentTest : ScreenTestBase() {
    private val capture = R.id.gallaza_fab_camera_preview_session_take_photo

    private fun openFaceStep() {
        openCamera("PASSPORT", GallazaSettings(token, server.baseUrl(), isDesignV2FlowEnabled = true))
        captureStep(capture)
        assertTrue(shownScreen() is FaceCameraPreviewFragment)
    }

    @After
    fun resetDevice() {
        StubCameraDevice.lensFacing = 1
    }

    @Test
    fun faceIsTakenAndUploaded() {
        openFaceStep()
        captureStep(capture)
        // Only FRONT and FACE are expected, since the passport flow has just these two steps.
        await { server.session(token).photos.keys == setOf("FRONT", "FACE") }
    }

    @Test
    fun lensSwitchTurnsToTheFrontCamera() {
        openFaceStep()
        click(R.id.gallaza_imageview_camera_preview_switch_lens)
        settle()
        // On this screen the first tap leaves the stub at lens 1 and the second moves it to 0. The
        // settle between taps lets the first switch finish.
        assertEquals(1, StubCameraDevice.lensFacing)
        settle()
        click(R.id.gallaza_imageview_camera_preview_switch_lens)
        settle()
        assertEquals(0, StubCameraDevice.lensFacing)
    }

    @Test
    fun uploadButtonTakesAGalleryFace() {
        openFaceStep()
        click(R.id.gallaza_imageview_camera_preview_session_upload_photo)
        val pick = shadowOf(sdk).nextStartedActivityForResult
        shadowOf(sdk).receiveResult(pick.intent, Activity.RESULT_OK, galleryPick(30, 40))
        settle()
        assertEquals(true, sdk.viewModel.previewLive.value)
    }

    @Test
    fun backLeavesTheCameraForTheDocumentTypes() {
        openFaceStep()
        sdk.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(CameraViewModel.Screen.DOCUMENT_TYPES, sdk.viewModel.screenLive.value)
    }
}
