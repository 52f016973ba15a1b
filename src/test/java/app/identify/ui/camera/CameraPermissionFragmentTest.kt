/*
 * Drives the SDK's camera permission request under Robolectric: each test opens the passport
 * camera step without the CAMERA grant and answers the pending request through answer, as the
 * system would. A grant hides the permission view and lets the photo be taken. A denial, with or
 * without the rationale flag, finishes the activity with the camera-permission error for the host.
 * An answer with no permissions makes the screen ask again and stay open.
 */
package app.identify.ui.camera

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import app.testing.ScreenTestBase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorType
import com.gallazaSdk.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class CameraPermissionFragmentTest : ScreenTestBase() {
    private val camera = arrayOf(Manifest.permission.CAMERA)

    /**
     * Replies to the last recorded request with grantResults. Called with none, it also sends no
     * permissions, which is the empty reply Android gives when a request is interrupted; settle
     * then lets the screen react.
     */
    private fun answer(vararg grantResults: Int) {
        val request = shadowOf(sdk).lastRequestedPermission
        val permissions = if (grantResults.isEmpty()) arrayOf() else request.requestedPermissions
        // The system ends the pending request before it answers.
        ReflectionHelpers.setField(sdk, "mHasCurrentPermissionsRequest", false)
        sdk.onRequestPermissionsResult(request.requestCode, permissions, grantResults)
        settle()
    }

    private fun permissionViewShown() = sdk.findViewById<View>(R.id.gallaza_permission_view).visibility == View.VISIBLE

    @Test
    fun withoutCameraItAsksAndGrantedStartsTheSession() {
        openCamera("PASSPORT", grantCamera = false)
        assertArrayEquals(camera, shadowOf(sdk).lastRequestedPermission.requestedPermissions)
        assertEquals(true, permissionViewShown())

        // The permission is recorded as held first, so the permission state matches the granted
        // answer that follows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        answer(PackageManager.PERMISSION_GRANTED)
        assertFalse(permissionViewShown())
        click(R.id.gallaza_button_instructions_read)
        takePhoto(R.id.takePictureButton)
    }

    private fun assertCameraErrorReturned() {
        // Waits on the shared clock until the activity finishes, since the error is set as its
        // result.
        await { sdk.isFinishing }
        assertEquals(GallazaController.ERROR_CODE, resultCode)
        val error = resultIntent.getSerializableExtra("ON_ERROR") as GallazaErrorResponse
        assertEquals(GallazaErrorType.CAMERA_PERMISSION_NOT_GRANTED, error.errorType)
    }

    @Test
    fun deniedRaisesTheErrorEvent() {
        openCamera("PASSPORT", grantCamera = false)
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        answer(PackageManager.PERMISSION_DENIED)
        assertCameraErrorReturned()
    }

    @Test
    fun deniedForGoodRaisesTheErrorEvent() {
        openCamera("PASSPORT", grantCamera = false)
        answer(PackageManager.PERMISSION_DENIED)
        assertCameraErrorReturned()
    }

    @Test
    fun interruptedRequestAsksAgain() {
        openCamera("PASSPORT", grantCamera = false)
        val first = shadowOf(sdk).lastRequestedPermission
        answer()

        val second = shadowOf(sdk).lastRequestedPermission
        // Compares identity, not equality: a new request object proves the screen asked again.
        assertFalse(first === second)
        assertArrayEquals(camera, second.requestedPermissions)
        assertFalse(sdk.isFinishing)
    }
}
