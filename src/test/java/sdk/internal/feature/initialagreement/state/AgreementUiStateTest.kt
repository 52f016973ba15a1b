/*
 * Checks AgreementUiState on its own, without Android. Submit needs both boxes ticked and a
 * country, and errorRes names the first missing part, terms before country. A predefined country
 * counts as chosen and disables selection; submit is then enabled with one box, while agreement
 * still needs both.
 */
package sdk.internal.feature.initialagreement.state

import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryModel
import com.gallazaSdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AgreementUiStateTest {
    private val lithuania = CountryModel("LT", "Lithuania", 0)

    @Test
    fun bothBoxesAndACountryMakeTheAgreement() {
        val state = AgreementUiState()
        assertFalse(state.isSubmitEnabled)
        assertEquals(R.string.gallaza_initial_agreement_error_terms_not_accepted, state.errorRes)

        state.isFirstChecked = true
        state.isSecondChecked = true
        // With both boxes ticked but no country, the state is not agreed and the error moves to
        // the country.
        assertFalse(state.isAgreed)
        assertEquals(R.string.gallaza_initial_agreement_error_country_not_selected, state.errorRes)

        state.selectedCountry = lithuania
        assertTrue(state.isSubmitEnabled)
        assertTrue(state.isAgreed)
        assertNull(state.errorRes)
    }

    @Test
    fun predefinedCountryNeedsNoChoiceAndLocksIt() {
        val state = AgreementUiState(predefinedCountry = lithuania, isFirstChecked = true)
        assertFalse(state.isCountrySelectionEnabled)
        assertTrue(state.isSubmitEnabled)
        assertFalse(state.isAgreed)

        state.isSecondChecked = true
        assertTrue(state.isAgreed)
    }
}
