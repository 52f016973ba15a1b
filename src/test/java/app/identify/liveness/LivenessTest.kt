/*
 * Covers the liveness check on the face step. A passed check shows the mask and is uploaded only
 * after the face photo, and a failed check lets the user try again. A missing liveness module ends
 * the SDK with an error. The After hook restores the module flag and clears the camera image
 * property, since both are global and would carry into other tests.
 */
package app.identify.liveness

import android.view.View
import app.testing.ScreenTestBase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorType
import com.gallaza.idenfyliveness.IdenfyLiveness
import com.gallazaSdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LivenessTest : ScreenTestBase() {
    private fun faceStepWithLiveness() {
        server.session(token).zoomLiveliness = true
        openCamera("PASSPORT")
        captureStep(R.id.takePictureButton)
        click(R.id.gallaza_button_instructions_read)
        click(R.id.takePictureButton)
    }

    private fun maskShown() = sdk.findViewById<View>(R.id.gallaza_view_liveness_mask_preview).visibility == View.VISIBLE

    @After
    fun restoreModule() {
        IdenfyLiveness.integrated = true
        System.clearProperty("gallaza.camera.image")
    }

    @Test
    fun passedCheckIsUploadedAfterTheFacePhoto() {
        faceStepWithLiveness()
        await { sdk.viewModel.previewLive.value == true }
        assertTrue(maskShown())
        // The check is held until the face photo is confirmed with next.
        assertNull(server.session(token).livenessCheck)

        click(R.id.gallaza_button_camera_next)
        await { sdk.isFinishing }
        assertNotNull(server.session(token).livenessCheck)
        assertEquals(GallazaController.AUTHENTICATION_RESULT_CODE, resultCode)
    }

    @Test
    fun failedCheckLetsTheUserTryAgain() {
        val dark = imageFile(8, 8, 0xFF000000.toInt())
        // For this test the camera image property points at a dark 8 by 8 image, and the check
        // fails on it.
        System.setProperty("gallaza.camera.image", dark.path)
        faceStepWithLiveness()
        settle()

        assertFalse(maskShown())
        assertTrue(sdk.findViewById<View>(R.id.takePictureButton).isEnabled)
        // A failed check leaves no captured photo and keeps the capture button enabled for another
        // try.
        assertNull(sdk.viewModel.capturedPhoto)
    }

    @Test
    fun withoutTheModuleTheNotIntegratedErrorReturns() {
        IdenfyLiveness.integrated = false
        faceStepWithLiveness()
        await { sdk.isFinishing }

        assertEquals(GallazaController.ERROR_CODE, resultCode)
        val error = resultIntent.getSerializableExtra("ON_ERROR") as GallazaErrorResponse
        assertEquals(GallazaErrorType.LIVENESS_SDK_NOT_INTEGRATED, error.errorType)
    }
}

