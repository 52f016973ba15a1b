/*
 * Checks on the real screens that frames are saved per step under the recording folder while the
 * camera runs. It also checks that retake empties that folder, that moving on posts the step's
 * zip, and that pausing and resuming a screen does not start a second recording loop.
 */
package app.background

import app.testing.ScreenTestBase
import com.gallazaSdk.R
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.zip.ZipInputStream

class RecordingScreensTest : ScreenTestBase() {
    /**
     * Counts files in the step's recording folder; a folder that does not exist yet counts as 0.
     */
    private fun keptFrames(step: String = "FRONT") = File(sdk.filesDir, "recording/$step").list()?.size ?: 0

    /** Frames kept in three seconds: one loop asks for a frame every 250 ms. */
    private fun framesKeptWhileRunning(step: String): Int {
        val before = keptFrames(step)
        settle()
        return keptFrames(step) - before
    }

    @Test
    fun framesAreKeptRetakeDropsThemAndTheStepsZipIsPosted() {
        server.session(token).recordIdentification = true
        openCamera("ID_CARD")
        await { keptFrames() >= 5 }

        takePhoto(R.id.takePictureButton)
        click(R.id.gallaza_button_camera_retake)
        // At most a frame that was on its way when the frames were dropped.
        assertTrue(keptFrames() <= 1)

        await { keptFrames() >= 3 }
        takePhoto(R.id.takePictureButton)
        click(R.id.gallaza_button_camera_next)
        await { "FRONT" in server.session(token).recordings }
        val zip = ZipInputStream(server.session(token).recordings.getValue("FRONT").inputStream())
        var entries = 0
        while (zip.nextEntry != null) entries++
        assertTrue(entries in 3..50)
    }

    @Test
    fun resumingTheDocumentScreenKeepsOneRecordingLoop() {
        server.session(token).recordIdentification = true
        openCamera("ID_CARD")
        repeat(3) { controller.pause().resume() }

        // One loop keeps about 12 frames in three seconds (3000 / 250). The limit of 16 leaves
        // room for timing, while a second loop would roughly double the count.
        assertTrue(framesKeptWhileRunning("FRONT") <= 16)
    }

    @Test
    fun resumingTheFaceScreenKeepsOneRecordingLoop() {
        server.session(token).recordIdentification = true
        openCamera("PASSPORT")
        captureStep(R.id.takePictureButton)
        repeat(3) { controller.pause().resume() }

        assertTrue(framesKeptWhileRunning("FACE") <= 16)
    }
}
