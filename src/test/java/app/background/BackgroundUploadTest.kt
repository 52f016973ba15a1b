/*
 * Drives the background upload of a step's recorded frames. Frames are added for the FRONT step,
 * and storePage zips and posts them. The tests then read the presenter's upload status, the
 * archive the test server stored and the app cache. Status is polled until it leaves LOADING,
 * because the upload ends off the test thread.
 */
package app.background

import app.background.status.BackgroundPhotosUploadingStatus
import app.identification.session.IdentificationFlowPresenter
import app.testing.SessionTestBase
import com.gallaza.idenfysdk.core.networking.Status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream

class BackgroundUploadTest : SessionTestBase() {

    @Suppress("UNCHECKED_CAST")
    private fun frontStatus(): Status {
        val field = IdentificationFlowPresenter::class.java.getDeclaredField("statuses").apply { isAccessible = true }
        return (field.get(component.presenter) as List<BackgroundPhotosUploadingStatus>).single { it.step == "FRONT" }.status
    }

    private fun recordFrontStep(frames: Int) {
        server.session(token).recordIdentification = true
        loadPartnerInfo()
        component.presenter.startDocumentSession(documentType("PASSPORT"))
        // Each frame is one byte equal to its index, so frame 0 holds 0 and frame 59 holds 59.
        repeat(frames) { component.recordIdentificationUseCase.addPhoto(byteArrayOf(it.toByte()), "FRONT") }
        runBlocking { component.backgroundPhotosUploader.storePage("FRONT") }
    }

    private val cachedZip get() = File(RuntimeEnvironment.getApplication().cacheDir, "FRONT.zip")

    @Test
    fun latestFiftyFramesAreZippedAndPosted() {
        recordFrontStep(60)

        await { frontStatus() != Status.LOADING }
        assertEquals(Status.SUCCESS, frontStatus())
        val entries = mutableListOf<Int>()
        ZipInputStream(ByteArrayInputStream(server.session(token).recordings.getValue("FRONT"))).use { zip ->
            while (zip.nextEntry != null) entries += zip.readBytes().single().toInt()
        }
        // With 60 frames, only the last 50 (indexes 10 to 59) are expected in the archive, in
        // order.
        assertEquals((10 until 60).toList(), entries)
        assertFalse(cachedZip.exists())
    }

    @Test
    fun refusedPostGivesErrorAndDropsTheZip() {
        // A 10 byte limit refuses any archive, since a zip's end record alone takes 22 bytes.
        server.session(token).maxUploadBytes = 10
        recordFrontStep(3)

        await { frontStatus() != Status.LOADING }
        assertEquals(Status.ERROR, frontStatus())
        assertEquals(emptySet<String>(), server.session(token).recordings.keys)
        assertFalse(cachedZip.exists())
    }
}
