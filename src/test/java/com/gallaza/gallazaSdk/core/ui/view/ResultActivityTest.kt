/*
 * Checks what the SDK activity returns when it ends: the authentication result code and extra, a
 * network error, a user exit, and, under the CUSTOM method, the hand-off to the host's callbacks.
 * Most tests push a result straight into the view model's storeIdentificationCallbackStatus
 * instead of getting it from the server. The close-after-processing test takes the passport photos
 * instead, so the SDK reports PROCESSING itself. Callbacks live on the GallazaController
 * singleton, so each test drops them afterwards.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.app.Dialog
import app.testing.ScreenTestBase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaCallbacksAfterSDKCloses
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaIdentificationResultsSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaInitializationMethod
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorType
import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus
import com.gallazaSdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ResultActivityTest : ScreenTestBase() {
    private val approved = AuthenticationResultResponseInternal(AutoIdentificationStatus.APPROVED)

    private fun publish(result: AuthenticationResultResponseInternal) {
        // Saves the result, posts it on authenticationResultLive and then waits until the activity
        // finishes.
        sdk.viewModel.storeIdentificationCallbackStatus.saveResponse(result)
        sdk.viewModel.storeIdentificationCallbackStatus.authenticationResultLive.value = result
        await { sdk.isFinishing }
    }

    @After
    fun dropCallbacks() = GallazaController.getInstance().setCallbacksAfterSDKCloses(null)

    @Test
    fun resultReturnsTheAuthenticationResultCode() {
        startSdk()
        publish(approved)

        assertEquals(GallazaController.AUTHENTICATION_RESULT_CODE, resultCode)
        // The internal APPROVED result reaches the host as a public response with an empty list.
        assertEquals(
            AuthenticationResultResponse(AutoIdentificationStatus.APPROVED, emptyList()),
            resultIntent.getSerializableExtra("ON_AUTHENTICATION_RESULT")
        )
    }

    @Test
    fun resultQueuedWhenTheScreenIsRecreatedIsReturnedByTheNewOne() {
        startSdk(GallazaSettings(token, server.baseUrl(), gallazaIdentificationResultsSettings = GallazaIdentificationResultsSettings(isSuccessResultsViewVisible = true)))
        sdk.viewModel.storeIdentificationCallbackStatus.authenticationResultLive.value = approved
        // sdk now points at the new instance; the test passes only if that one returns the result
        // posted before recreation.
        sdk = controller.recreate().get()
        await { sdk.isFinishing }

        assertEquals(GallazaController.AUTHENTICATION_RESULT_CODE, resultCode)
    }

    @Test
    fun closingAfterProcessingReturnsTheProcessingStatus() {
        // isCloseAfterProcessing makes the SDK finish once the photos are taken, with PROCESSING
        // as its result.
        openCamera("PASSPORT", GallazaSettings(token, server.baseUrl(), isCloseAfterProcessing = true))
        captureStep(R.id.takePictureButton)
        captureStep(R.id.takePictureButton)
        await { sdk.isFinishing }

        assertEquals(GallazaController.AUTHENTICATION_RESULT_CODE, resultCode)
        assertEquals(
            AuthenticationResultResponse(AutoIdentificationStatus.PROCESSING, emptyList()),
            resultIntent.getSerializableExtra("ON_AUTHENTICATION_RESULT")
        )
    }

    @Test
    fun unreachableServerReturnsTheErrorCode() {
        // The server is stopped before start, so the SDK's first request fails and it finishes
        // with NETWORK_ERROR before showing a screen; startSdk's wait allows for that.
        server.stop()
        startSdk()

        assertEquals(GallazaController.ERROR_CODE, resultCode)
        val error = resultIntent.getSerializableExtra("ON_ERROR") as GallazaErrorResponse
        assertEquals(GallazaErrorType.NETWORK_ERROR, error.errorType)
    }

    @Test
    fun backOnTheFirstScreenReturnsTheUserExitCode() {
        startSdk()
        // Under the default method, back on the first screen finishes the activity at once with
        // the user-exit code.
        sdk.onBackPressed()

        assertTrue(sdk.isFinishing)
        assertEquals(GallazaController.USER_EXIT_CODE, resultCode)
        assertEquals(ExitCode(1), resultIntent.getSerializableExtra("ON_USER_EXIT"))
    }

    @Test
    fun customMethodHandsTheResultToTheHostsCallbacks() {
        val received = mutableListOf<AuthenticationResultResponse>()
        GallazaController.getInstance().setCallbacksAfterSDKCloses(object : GallazaCallbacksAfterSDKCloses {
            override fun onProcessingStarted(started: Boolean) {}
            override fun onIdentificationResult(result: AuthenticationResultResponse) { received += result }
        })
        // The third argument is the initialization method. Under CUSTOM the result goes to the
        // callbacks, and listOf checks that it arrives exactly once in its public form.
        startSdk(GallazaSettings(token, server.baseUrl(), GallazaInitializationMethod.CUSTOM))
        publish(approved)

        assertEquals(listOf(AuthenticationResultResponse(AutoIdentificationStatus.APPROVED, emptyList())), received)
    }

    @Test
    fun completedUserExitShowsTheCloseDialog() {
        startSdk(GallazaSettings(token, server.baseUrl(), GallazaInitializationMethod.CUSTOM))
        // Under CUSTOM the same back press shows a close dialog while the activity is already
        // finishing.
        sdk.onBackPressed()

        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(sdk.isFinishing)
    }
}
