/*
 * Derived flags are recomputed on every read from the mutable fields, so they always reflect the
 * latest vars. A predefined country locks the country choice.
 */
package sdk.internal.feature.initialagreement.state

import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryModel
import com.gallazaSdk.R

/**
 * The agreement screen's state: both boxes checked and a country chosen (or predefined by the
 * session) make the agreement; submit is enabled once there is a country.
 */
data class AgreementUiState(
    val predefinedCountry: CountryModel? = null,
    var selectedCountry: CountryModel? = null,
    var isFirstChecked: Boolean = false,
    var isSecondChecked: Boolean = false,
    var tracked: Boolean = false
) {
    val isCountrySelectionEnabled: Boolean
        get() = predefinedCountry == null

    private val isCountryChosen: Boolean
        get() = predefinedCountry != null || selectedCountry != null

    /**
     * Submit ignores the checkboxes, so it can be enabled while errorRes is still non-null.
     */
    val isSubmitEnabled: Boolean
        get() = isCountryChosen

    val isAgreed: Boolean
        get() = isFirstChecked && isSecondChecked && isCountryChosen

    /**
     * The terms error takes priority: with one box unchecked and no country, the terms error is
     * returned. The result is null exactly when isAgreed is true.
     */
    val errorRes: Int?
        get() = when {
            !isFirstChecked || !isSecondChecked -> R.string.gallaza_initial_agreement_error_terms_not_accepted
            !isCountryChosen -> R.string.gallaza_initial_agreement_error_country_not_selected
            else -> null
        }
}
