/*
 * Shows the session's allowed countries, read from the activity-scoped model's partner info, each
 * with its name and flag. A choice is written into the target fragment's agreement model and
 * posted again so its observers see it. Then the activity model's dialog visibility value is set
 * true. A target fragment must be set before the dialog is shown.
 */
package app.country.ui

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import app.camera.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryModel
import com.gallazaSdk.R
import sdk.internal.feature.initialagreement.ui.viewmodel.InitialAgreementViewModel

/**
 * Lists the countries that the session allows; choosing one sets it as the agreement's selected
 * country and closes the dialog.
 */
class CountriesSelectionDialogFragment : DialogFragment() {

    /**
     * Marks the screen that the chosen country goes to.
     */
    interface CountriesSelectionCallback

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val gallazaMainViewModel = ViewModelProviders.of(requireActivity()).get(CameraViewModel::class.java)
        // Before the partner info has loaded, the list is empty.
        val countries = gallazaMainViewModel.partnerInfo?.countries.orEmpty().map { gallazaMainViewModel.countryModel(it) }
        val adapter = object : ArrayAdapter<CountryModel>(requireContext(), android.R.layout.simple_list_item_1, countries) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    // The name replaces the adapter's default text. The flag sits on the left,
                    // padded by 24 raw pixels rather than density-independent units.
                    text = getItem(position)!!.name
                    setCompoundDrawablesWithIntrinsicBounds(getItem(position)!!.flagRes, 0, 0, 0)
                    compoundDrawablePadding = 24
                }
        }
        return AlertDialog.Builder(requireContext(), R.style.GallazaStyleAlertDialog)
            .setTitle(R.string.gallaza_countries_selection_title)
            .setAdapter(adapter) { _, which -> onCountryChosen(gallazaMainViewModel, countries[which]) }
            .create()
    }

    private fun onCountryChosen(gallazaMainViewModel: CameraViewModel, country: CountryModel) {
        // Throws when no target fragment was set.
        val agreementViewModel = ViewModelProviders.of(targetFragment!!).get(InitialAgreementViewModel::class.java)
        // If the agreement data is still null, nothing is stored and null is posted.
        agreementViewModel.agreementDataModelLiveData.value?.selectedCountry = country
        agreementViewModel.postAgreementState(agreementViewModel.agreementDataModelLiveData.value)
        gallazaMainViewModel.dialogVisibilityLiveData.value = true
    }

    companion object {
        fun newInstance() = CountriesSelectionDialogFragment()
    }
}
