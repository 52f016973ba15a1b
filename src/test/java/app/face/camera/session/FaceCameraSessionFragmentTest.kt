/*
 * Covers the default face camera screen, reached after the document steps. A captured face
 * finishes the flow and hands the host an approved result, and a gallery face is accepted. Steps
 * the server asks to retake restart the session for just those steps.
 */
package app.face.camera.session

import android.app.Activity
import app.testing.ScreenTestBase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus
import com.gallazaSdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FaceCameraSessionFragmentTest : ScreenTestBase() {

    @Test
    fun facePhotoIsTakenAndTheHostGetsTheResult() {
        openCamera("ID_CARD")
        captureStep(R.id.takePictureButton)
        // An ID card has front and back steps, so two captures lead to the face screen.
        captureStep(R.id.takePictureButton)
        assertTrue(shownScreen() is FaceCameraSessionFragment)
        captureStep(R.id.takePictureButton)

        await { sdk.isFinishing }
        assertEquals(setOf("FRONT", "BACK", "FACE"), server.session(token).photos.keys)
        assertEquals(GallazaController.AUTHENTICATION_RESULT_CODE, resultCode)
        val result = resultIntent.getSerializableExtra("ON_AUTHENTICATION_RESULT") as AuthenticationResultResponse
        assertEquals(AutoIdentificationStatus.APPROVED, result.autoIdentificationStatus)
    }

    @Test
    fun galleryFaceIsTakenForTheStep() {
        openCamera("PASSPORT")
        captureStep(R.id.takePictureButton)
        val fragment = shownScreen() as FaceCameraSessionFragment
        fragment.onActivityResult(103, Activity.RESULT_OK, galleryPick(30, 40))
        settle()

        assertNotNull(sdk.viewModel.capturedPhoto)
        click(R.id.gallaza_button_camera_next)
        await { "FACE" in server.session(token).photos }
    }

    @Test
    fun retakeStepsFromTheServerStartTheSessionAgainForThemOnly() {
        openCamera("ID_CARD")
        captureStep(R.id.takePictureButton)
        // The back step gets a 20 by 20 gallery photo instead of a camera capture; the later
        // checks show it is the step the server asks to retake.
        shownScreen()!!.onActivityResult(103, Activity.RESULT_OK, galleryPick(20, 20))
        click(R.id.gallaza_button_camera_next)
        settle()
        captureStep(R.id.takePictureButton)

        await { sdk.viewModel.stepRetakeFlag == true }
        // The start button's id is used here on the screen shown once a retake is requested.
        click(R.id.gallaza_button_issuing_country_selection_predefined_country_start_identification)
        settle()
        assertEquals("BACK", sdk.viewModel.currentDocument!!.currentStep)
        // The restarted document holds only BACK, so one more capture finishes the flow.
        assertEquals(1, sdk.viewModel.currentDocument!!.steps.size)
        captureStep(R.id.takePictureButton)

        await { sdk.isFinishing }
        val result = resultIntent.getSerializableExtra("ON_AUTHENTICATION_RESULT") as AuthenticationResultResponse
        assertEquals(AutoIdentificationStatus.APPROVED, result.autoIdentificationStatus)
    }
}
