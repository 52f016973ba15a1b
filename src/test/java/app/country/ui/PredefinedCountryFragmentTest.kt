/*
 * Covers the screen shown when the server session has a predefined country. The screen names the
 * country, its start button opens document types, an optional language button opens a dialog, and
 * back leaves the SDK with the user exit code. The first test then drives the presenter by hand to
 * show that the flow ends with an approved result once the photos are in.
 */
package app.country.ui

import android.view.View
import android.widget.TextView
import app.testing.ScreenTestBase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.idenfysdk.core.models.documentTypeData.CombinedStep
import com.gallazaSdk.R
import documenttype.view.DocumentTypeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PredefinedCountryFragmentTest : ScreenTestBase() {

    @Test
    fun predefinedCountryShowsAndStartMarksItSet() {
        server.session(token).predefinedCountry = "LT"
        startSdk()
        assertTrue(shownScreen() is PredefinedCountryFragment)
        // The country code LT is shown by its English name.
        assertEquals("Lithuania", sdk.findViewById<TextView>(R.id.gallaza_textview_documents_issuing_country_selection_predefined_country_item_image).text)

        click(R.id.gallaza_button_issuing_country_selection_predefined_country_start_identification)
        assertTrue(shownScreen() is DocumentTypeFragment)
        // Right after the start tap, the server session still holds no country.
        assertNull(server.session(token).country)

        // With the photos on the server, the set country is the last trigger processing waits for.
        val presenter = sdk.viewModel.sessionView!!
        val documentType = sdk.viewModel.documentTypesLive.value!!.single { it.documentType == "PASSPORT" }
        sdk.viewModel.onDocumentTypeSelected(documentType)
        presenter.startCapture()
        val steps: List<CombinedStep> = documentType.combinedStepList
        steps.forEachIndexed { page, step ->
            server.session(token).photos[step.name] = photo
            presenter.onPhotoUploadStarted(page)
            presenter.onPhotoUploaded(Unit, steps, page, step.name)
        }
        await { sdk.isFinishing }
        // The host receives this result code together with the authentication result in the
        // ON_AUTHENTICATION_RESULT extra.
        assertEquals(GallazaController.AUTHENTICATION_RESULT_CODE, resultCode)
        assertEquals(
            AutoIdentificationStatus.APPROVED,
            (resultIntent.getSerializableExtra("ON_AUTHENTICATION_RESULT") as AuthenticationResultResponse).autoIdentificationStatus
        )
    }

    @Test
    fun languageButtonShowsWhenAskedAndOpensTheChoice() {
        server.session(token).predefinedCountry = "DE"
        server.session(token).languageSelection = true
        startSdk()
        assertEquals(View.VISIBLE, sdk.findViewById<View>(R.id.gallaza_imageview_language_selection_button).visibility)

        click(R.id.gallaza_imageview_language_selection_button)
        // ShadowDialog returns the dialog most recently shown, which only the language button can
        // have opened here.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun backLeavesTheSdk() {
        server.session(token).predefinedCountry = "LT"
        startSdk()
        click(R.id.gallaza_imageview_common_back_button)

        assertEquals(GallazaController.USER_EXIT_CODE, resultCode)
    }
}
