/*
 * Covers the default document camera screen: the ID card front and back steps with their titles
 * and uploads, and the Fotoapparat camera used when the stub reports no CameraX support. It also
 * covers focus taps, a failed CameraX save, gallery photos, retake and back. The stub's flags are
 * static, so the After hook restores CameraX support and continuous focus.
 */
package app.camera.document.session

import android.view.View
import app.camera.viewmodel.CameraViewModel
import app.testing.ScreenTestBase
import com.gallaza.stub.camera.StubCameraDevice
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.util.ReflectionHelpers
import java.io.File

class DocumentCameraSessionFragmentTest : ScreenTestBase() {

    @After
    fun resetDevice() {
        StubCameraDevice.cameraXSupported = true
        StubCameraDevice.focusMode = "continuous"
    }

    /**
     * Moves to the next step and settles, so the following title or upload check sees the new
     * step.
     */
    private fun goOn() {
        click(R.id.gallaza_button_camera_next)
        settle()
    }

    @Test
    fun frontThenBackAreTakenAndUploaded() {
        assertTrue(openCamera("ID_CARD") is DocumentCameraSessionFragment)
        assertEquals(sdk.getString(R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_front), stepTitle(R.id.document_overlay_title))
        takePhoto(R.id.takePictureButton)
        goOn()

        // After the front is confirmed, the overlay title switches to the back step's text.
        assertEquals(sdk.getString(R.string.gallaza_document_and_face_camera_preview_session_information_overlay_title_document_step_default_back), stepTitle(R.id.document_overlay_title))
        takePhoto(R.id.takePictureButton)
        goOn()
        await { server.session(token).photos.keys == setOf("FRONT", "BACK") }
    }

    @Test
    fun withoutCameraXTheFotoapparatCameraTakesThePhoto() {
        StubCameraDevice.cameraXSupported = false
        openCamera("ID_CARD")
        takePhoto(R.id.takePictureButton)
        goOn()
        await { "FRONT" in server.session(token).photos }
    }

    @Test
    fun focusTapOnACameraAlreadyInAutoFocusLeavesLaterTapsWorking() {
        StubCameraDevice.cameraXSupported = false
        // Reads the screen's private fotoapparat field by reflection, so the test can set the
        // camera's focus mode directly.
        val fotoapparat = ReflectionHelpers.getField<Fotoapparat>(openCamera("ID_CARD"), "fotoapparat")
        fotoapparat.updateConfiguration(UpdateConfiguration.builder().focusMode(firstAvailable(autoFocus())).build())
        // The first tap lands while the camera is already in auto focus.
        click(R.id.gallaza_focus_view_document_camera_session)

        fotoapparat.updateConfiguration(UpdateConfiguration.builder().focusMode(firstAvailable(continuousFocusPicture())).build())
        click(R.id.gallaza_focus_view_document_camera_session)
        // The second tap, made after continuous focus is restored, still switches the stub to auto
        // focus.
        assertEquals("auto", StubCameraDevice.focusMode)
    }

    @Test
    fun failedCameraXSaveTakesTheAnalysedFrame() {
        openCamera("ID_CARD")
        // A folder where the picture is to be saved makes the save fail.
        File(sdk.cacheDir, "document.jpg").mkdirs()
        takePhoto(R.id.takePictureButton)
    }

    @Test
    fun galleryPhotoIsTakenForTheStep() {
        val fragment = openCamera("ID_CARD")
        // Feeds a gallery result with request code 103 straight to the screen, without opening a
        // picker.
        fragment.onActivityResult(103, android.app.Activity.RESULT_OK, galleryPick(40, 30))
        settle()

        assertNotNull(sdk.viewModel.capturedPhoto)
        assertEquals(View.VISIBLE, sdk.findViewById<View>(R.id.imageView).visibility)
    }

    @Test
    fun retakeDropsThePhoto() {
        openCamera("ID_CARD")
        takePhoto(R.id.takePictureButton)
        click(R.id.gallaza_button_camera_retake)

        assertNull(sdk.viewModel.capturedPhoto)
        // Retake hides the preview image as INVISIBLE rather than GONE, so the image keeps its
        // place in the layout.
        assertEquals(View.INVISIBLE, sdk.findViewById<View>(R.id.imageView).visibility)
        assertTrue(sdk.findViewById<View>(R.id.takePictureButton).isEnabled)
        // Taking a second photo shows that capture works again after retake.
        takePhoto(R.id.takePictureButton)
    }

    @Test
    fun backGoesToTheDocumentTypes() {
        openCamera("ID_CARD")
        click(R.id.backImage)
        assertEquals(CameraViewModel.Screen.DOCUMENT_TYPES, sdk.viewModel.screenLive.value)
    }
}
