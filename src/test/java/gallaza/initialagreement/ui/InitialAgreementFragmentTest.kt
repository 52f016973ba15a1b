/*
 * Drives the first screen: choosing a country from its dialog, submitting without ticking both
 * boxes, and a full agreement. The session's country list starts with Lithuania and then Germany,
 * so positions 0 and 1 stand for those. Only the full agreement reaches the server, which then
 * holds DE, and the document-type screen follows.
 */
package gallaza.initialagreement.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.testing.ScreenTestBase
import com.gallazaSdk.R
import documenttype.view.DocumentTypeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class InitialAgreementFragmentTest : ScreenTestBase() {

    private fun chooseCountry(position: Int) {
        click(R.id.countries_button_selection)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // No view is passed; only the position picks the item.
        dialog.listView.performItemClick(null, position, 0)
        settle()
    }

    private fun shownCountry() = sdk.findViewById<TextView>(R.id.countries_selection_country).text.toString()

    @Test
    fun twoCountriesChosenInTurnShowWithTheirFlags() {
        startSdk()
        assertTrue(shownScreen() is InitialAgreementFragment)

        chooseCountry(0)
        assertEquals("Lithuania", shownCountry())
        assertEquals(View.VISIBLE, sdk.findViewById<View>(R.id.country_icon_drawable).visibility)
        chooseCountry(1)
        assertEquals("Germany", shownCountry())
    }

    @Test
    fun submitBeforeAgreeingShowsTheError() {
        startSdk()
        chooseCountry(1)
        click(R.id.submitButton)

        val snackbarText = sdk.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(sdk.getString(R.string.gallaza_initial_agreement_error_terms_not_accepted), snackbarText.text.toString())
        assertTrue(shownScreen() is InitialAgreementFragment)
        // A null country on the server shows that the refused submit sent nothing.
        assertNull(server.session(token).country)
    }

    @Test
    fun agreeingStartsTheSessionAndTheServerStoresTheCountry() {
        startSdk()
        chooseCountry(1)
        click(R.id.checkBox)
        click(R.id.checkBox2)
        click(R.id.submitButton)

        // The flow listener receives the country code, not the name shown.
        await { "country:DE" in flowEvents }
        assertEquals("DE", server.session(token).country)
        assertTrue(shownScreen() is DocumentTypeFragment)
    }
}
