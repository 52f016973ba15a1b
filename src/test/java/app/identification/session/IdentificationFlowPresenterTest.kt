/*
 * Drives the identification presenter without screens, feeding it the triggers the flow needs.
 * These are partner info, a set country, a chosen document type that is sent when capture starts,
 * and one upload callback per step. flowEvents records the host events in order, and the result
 * LiveData receives the outcome once processing ends. The tests cover approved and unverified
 * outcomes, a missing country, waiting for recorded archives, retake steps and the liveness
 * upload.
 */
package app.identification.session

import app.testing.SessionTestBase
import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus
import com.gallaza.idenfysdk.core.models.documentTypeData.CombinedStep
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.requestBodies.CountrySetRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.DocumentTypeRequest
import com.gallaza.idenfysdk.core.networking.models.requestBodies.LivenessCheck
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PhotoUploadRequest
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsUploadedPhotosState.IdentificationResultsStatus
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Base64

class IdentificationFlowPresenterTest : SessionTestBase() {
    private val presenter get() = component.presenter
    private val result get() = component.storeIdentificationCallbackStatus.authenticationResultLive
    private val jpeg get() = photo

    private fun chooseDocument(name: String): DocumentTypeClass {
        val documentType = documentType(name)
        // Hands the type to the upload use case; the server sees no request until capture starts,
        // as documentTypeIsSentOnlyOnceCaptureStarts shows.
        component.documentTypeUploadUseCase.uploadDocumentType(
            documentType, DocumentTypeRequest(token, name), CompositeDisposable()
        )
        return documentType
    }

    private fun setCountry() {
        component.setCountryUseCase.setCountry(CountrySetRequest(token, "LT"), CompositeDisposable())
        // Waits for the host event, so later steps start with the country already set.
        await { "country:LT" in flowEvents }
    }

    /** Uploads a step's photo as the capture flow does: register the page, upload, show the step. */
    private fun takePhoto(steps: List<CombinedStep>, page: Int, photo: ByteArray?) {
        presenter.startCapture()
        // After the first page the document event already exists, so this wait returns at once.
        await { flowEvents.any { it.startsWith("document:") } }
        presenter.onPhotoUploadStarted(page)
        // A null photo skips the upload but still reports the page as uploaded, which leaves that
        // step missing on the server.
        photo?.let {
            component.apiService.uploadPhoto(PhotoUploadRequest(token, steps[page].name, Base64.getEncoder().encodeToString(it)))
                .blockingGet()
        }
        presenter.onPhotoUploaded(Unit, steps, page, steps[page].name)
    }

    private fun takePhotos(steps: List<CombinedStep>, photo: (String) -> ByteArray?) {
        steps.indices.forEach { takePhoto(steps, it, photo(steps[it].name)) }
    }

    @Test
    fun allTriggersStartProcessingAndTheResultIsPublished() {
        loadPartnerInfo()
        setCountry()
        val idCard = chooseDocument("ID_CARD")
        takePhotos(idCard.combinedStepList) { jpeg }

        await { result.value != null }
        assertEquals(AutoIdentificationStatus.APPROVED, result.value!!.identificationStatus)
        // Processing is reported only after the country, the document type and all photos.
        assertEquals(listOf("country:LT", "document:ID_CARD", "photos", "processing"), flowEvents)
        assertEquals(result.value, component.storeIdentificationCallbackStatus.savedResponse())
    }

    @Test
    fun unverifiedProcessingReturnsThatStatus() {
        loadPartnerInfo()
        setCountry()
        val passport = chooseDocument("PASSPORT")
        // The FACE step gets no photo, so processing never starts and the outcome is UNVERIFIED.
        takePhotos(passport.combinedStepList) { if (it == "FACE") null else jpeg }

        await { result.value != null }
        assertEquals(AutoIdentificationStatus.UNVERIFIED, result.value!!.identificationStatus)
        assertFalse("processing" in flowEvents)
    }

    @Test
    fun withoutTheCountryNothingStarts() {
        loadPartnerInfo()
        val passport = chooseDocument("PASSPORT")
        takePhotos(passport.combinedStepList) { jpeg }

        settle()
        // Without a country, only the document and photo events occur, and neither processing nor
        // a result follows.
        assertEquals(listOf("document:PASSPORT", "photos"), flowEvents)
        assertFalse(server.session(token).processingStarted)
        assertNull(result.value)
    }

    @Test
    fun withRecordingProcessingWaitsForTheStepsArchives() {
        server.session(token).recordIdentification = true
        loadPartnerInfo()
        setCountry()
        val passport = chooseDocument("PASSPORT")
        takePhotos(passport.combinedStepList) { jpeg }
        settle()
        // With recording on, the country and all photos are not enough; processing still waits.
        assertFalse(server.session(token).processingStarted)

        // Storing each step's archive is the last trigger; the server then holds one recording per
        // passport step, FRONT and FACE.
        passport.combinedStepList.forEach {
            component.recordIdentificationUseCase.addPhoto(jpeg, it.name)
            runBlocking { component.backgroundPhotosUploader.storePage(it.name) }
        }
        await { result.value != null }
        assertEquals(setOf("FRONT", "FACE"), server.session(token).recordings.keys)
    }

    @Test
    fun retakeStepsRestartTheSessionForThoseStepsOnly() {
        loadPartnerInfo()
        setCountry()
        val idCard = chooseDocument("ID_CARD")
        // The BACK step gets a three-byte body in place of the photo, and the result lists BACK as
        // the step to retake.
        takePhotos(idCard.combinedStepList) { if (it == "BACK") byteArrayOf(1, 2, 3) else jpeg }
        await { result.value != null }
        assertEquals(listOf("BACK"), result.value!!.retakeSteps!!.stepList)

        presenter.setRetakeSteps(result.value!!.retakeSteps!!)
        // setRetakeSteps cuts the upload state down to the retake steps only.
        assertEquals(listOf("BACK"), component.storeUploadedPhotosStateUseCase.photosState.map { it.step })
        takePhotos(listOf(CombinedStep.Basic("BACK"))) { jpeg }

        // The await polls until the earlier result is replaced by an approved one.
        await { result.value!!.identificationStatus == AutoIdentificationStatus.APPROVED }
    }

    @Test
    fun documentTypeIsSentOnlyOnceCaptureStarts() {
        loadPartnerInfo()
        chooseDocument("PASSPORT")
        settle()
        assertEquals(0, server.session(token).documentTypeRequests)

        presenter.startCapture()
        await { "document:PASSPORT" in flowEvents }
        assertEquals("PASSPORT", server.session(token).documentType)
        assertEquals(1, server.session(token).documentTypeRequests)
    }

    @Test
    fun livenessIsUploadedAfterTheFacePhotoAndFinishesTheSession() {
        server.session(token).zoomLiveliness = true
        loadPartnerInfo()
        setCountry()
        val passport = chooseDocument("PASSPORT")
        // The liveness check is queued before any photo is uploaded.
        component.livenessUploader.uploadLivenessCheck(LivenessCheck(token, "face-scan"))
        takePhoto(passport.combinedStepList, 0, jpeg)
        settle()
        // After the first page, FRONT, the check is still held back.
        assertNull(server.session(token).livenessCheck)

        takePhoto(passport.combinedStepList, 1, jpeg)
        await { result.value != null }
        // The check is sent once the FACE page is reported, and its step shows SUCCESS in the
        // upload state under Step.LIVENESS's name.
        assertEquals("face-scan", server.session(token).livenessCheck)
        assertEquals(
            IdentificationResultsStatus.SUCCESS,
            component.storeUploadedPhotosStateUseCase.photosState.single { it.step == Step.LIVENESS.name }.status
        )
        assertEquals(AutoIdentificationStatus.APPROVED, result.value!!.identificationStatus)
    }

    @Test
    fun refusedLivenessUploadMarksTheLivenessStepFailed() {
        server.session(token).zoomLiveliness = true
        loadPartnerInfo()
        // Partner info is loaded with liveness on, then the server switches it off. The client
        // still sends the later liveness upload, and the server refuses it.
        server.session(token).zoomLiveliness = false
        setCountry()
        val passport = chooseDocument("PASSPORT")
        component.livenessUploader.uploadLivenessCheck(LivenessCheck(token, "face-scan"))
        takePhotos(passport.combinedStepList) { jpeg }

        await { component.handleErrorUseCase.gallazaErrorLive.value != null }
        assertEquals(
            IdentificationResultsStatus.ERROR,
            component.storeUploadedPhotosStateUseCase.photosState.single { it.step == Step.LIVENESS.name }.status
        )
    }
}
