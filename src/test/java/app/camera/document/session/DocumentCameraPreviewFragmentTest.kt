/*
 * Covers the design V2 document camera screen, opened with isDesignV2FlowEnabled. It drives the
 * stub camera's torch and lens, picks a step photo from the gallery, and returns to document types
 * on back. The stub keeps torch and lens as static fields, so they are reset after every test.
 */
package app.camera.document.session

import android.app.Activity
import android.content.Intent
import android.view.View
import app.camera.viewmodel.CameraViewModel
import app.testing.ScreenTestBase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.stub.camera.StubCameraDevice
import com.gallazaSdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DocumentCameraPreviewFragmentTest : ScreenTestBase() {
    private fun openV2() = openCamera("ID_CARD", GallazaSettings(token, server.baseUrl(), isDesignV2FlowEnabled = true))

    @After
    fun resetDevice() {
        StubCameraDevice.torchOn = false
        StubCameraDevice.lensFacing = 1
    }

    /**
     * Settles after the click so the work the click started has run before the stub or the view
     * model is read.
     */
    private fun tap(id: Int) {
        click(id)
        settle()
    }

    @Test
    fun torchTurnsOnThenOff() {
        assertTrue(openV2() is DocumentCameraPreviewFragment)
        tap(R.id.gallaza_imageview_camera_preview_session_toggle_flash)
        assertTrue(StubCameraDevice.torchOn)
        tap(R.id.gallaza_imageview_camera_preview_session_toggle_flash)
        assertFalse(StubCameraDevice.torchOn)
    }

    @Test
    fun lensSwitchTurnsToTheFrontCameraAndBack() {
        openV2()
        assertEquals(View.VISIBLE, sdk.findViewById<View>(R.id.gallaza_imageview_camera_preview_switch_lens).visibility)
        tap(R.id.gallaza_imageview_camera_preview_switch_lens)
        // Each test starts the stub at lens 1; one tap moves it to 0 and a second tap moves it
        // back to 1.
        assertEquals(0, StubCameraDevice.lensFacing)
        tap(R.id.gallaza_imageview_camera_preview_switch_lens)
        assertEquals(1, StubCameraDevice.lensFacing)
    }

    @Test
    fun galleryButtonPicksTheStepsPhoto() {
        openV2()
        tap(R.id.gallaza_imageview_camera_preview_session_upload_photo)
        val pick = shadowOf(sdk).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The button stays disabled while the pick is pending, so a second tap cannot open another
        // picker.
        assertFalse(sdk.findViewById<View>(R.id.gallaza_imageview_camera_preview_session_upload_photo).isEnabled)

        // The pick result is fed back through the shadow activity, as the system would do after
        // the user chooses an image.
        shadowOf(sdk).receiveResult(pick.intent, Activity.RESULT_OK, galleryPick(40, 30))
        settle()
        assertEquals(true, sdk.viewModel.previewLive.value)
        click(R.id.gallaza_button_camera_next)
        await { "FRONT" in server.session(token).photos }
    }

    @Test
    fun galleryPhotoBeforeTheInstructionIsReadLeavesRetakeAndContinueInTheBar() {
        openCamera("PASSPORT", GallazaSettings(token, server.baseUrl(), isDesignV2FlowEnabled = true))
        val read = sdk.findViewById<View>(R.id.gallaza_button_instructions_read)
        // Delivers the gallery result straight to the shown screen with request code 103, before
        // the read-instructions button has been pressed.
        shownScreen()!!.onActivityResult(103, Activity.RESULT_OK, galleryPick(40, 30))
        shownScreen()!!.onResume() // as when the screen comes back from the gallery
        // Once a photo is shown, the read button is hidden and next is offered; retake brings the
        // read button back.
        assertEquals(View.GONE, read.visibility)
        assertEquals(View.VISIBLE, sdk.findViewById<View>(R.id.gallaza_button_camera_next).visibility)

        click(R.id.gallaza_button_camera_retake)
        assertEquals(View.VISIBLE, read.visibility)
    }

    @Test
    fun backGoesToTheDocumentTypes() {
        openV2()
        sdk.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(CameraViewModel.Screen.DOCUMENT_TYPES, sdk.viewModel.screenLive.value)
    }
}
