/*
 * Shows a screen for one predefined issuing country and lets the user start identification from
 * it. It uses two view models. An activity-scoped CameraViewModel, shared with the activity's
 * other fragments, handles logging, session and navigation calls. A fragment-scoped
 * InitialAgreementViewModel holds the agreement state that supplies the country. Views are bound
 * in onViewCreated before onActivityCreated observes state and wires clicks, so the lateinit views
 * must exist by then.
 */
package app.country.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallazaSdk.R
import app.core.base.BaseFragment
import sdk.internal.feature.initialagreement.state.AgreementUiState
import sdk.internal.feature.initialagreement.tracking.AgreementTracker
import sdk.internal.feature.initialagreement.ui.viewmodel.InitialAgreementViewModel
import app.logging.SessionLogger
import app.camera.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryModel

class PredefinedCountryFragment : BaseFragment() {

    private lateinit var btnCountryPredefined: Button
    private lateinit var tvPredefinedCountry: TextView
    private lateinit var ivPredefinedCountry: ImageView
    private lateinit var backButtonV2: ImageView
    private lateinit var languageSelectionButton: AppCompatImageView

    private lateinit var tvInformationTitleV2: TextView
    private lateinit var tvInformationDescriptionV2: TextView

    /**
     * Copied from the shared view model in onCreate; when it is null, the safe calls skip resume
     * and destroy logging.
     */
    private var logger: SessionLogger? = null

    /**
     * Taken from the activity's ViewModel store, so every fragment of that activity reads and
     * changes the same instance.
     */
    lateinit var gallazaMainViewModel: CameraViewModel
    /**
     * Scoped to this fragment through ViewModelProviders.of(this), so it is not shared with other
     * screens.
     */
    lateinit var initialAgreementViewModel: InitialAgreementViewModel

    /**
     * Updates the country views only when the state carries a predefined country; a null state or
     * a null country leaves them unchanged.
     */
    private val countryObserver = Observer<AgreementUiState> { newState ->
        newState?.predefinedCountry?.let {
            showCountryInfo(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment has no host activity at this point; the logger below
        // needs this view model first.
        gallazaMainViewModel = ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)
        initialAgreementViewModel = ViewModelProviders.of(this).get(InitialAgreementViewModel::class.java)
        logger = gallazaMainViewModel.loggingUseCase
    }

    @SuppressLint("RestrictedApi")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        AgreementTracker.instance.trackScreen(AgreementTracker.instance.uiStateLiveData)

        // Runs after onViewCreated in this fragment's lifecycle, so the observer and listeners
        // find bound views.
        observeAgreement()
        bindClickListeners()
        // This is the only place that changes the button's visibility; otherwise it keeps whatever
        // the layout sets.
        if (gallazaMainViewModel.isLanguageSelectionNeeded)
            languageSelectionButton.visibility = View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.gallaza_fragment_document_issuing_country_country_selection_predefined_country_v2,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backButtonV2 = view.findViewById(R.id.gallaza_imageview_common_back_button)
        languageSelectionButton = view.findViewById(R.id.gallaza_imageview_language_selection_button)
        btnCountryPredefined =
                view.findViewById(R.id.gallaza_button_issuing_country_selection_predefined_country_start_identification)
        tvPredefinedCountry =
                view.findViewById(R.id.gallaza_textview_documents_issuing_country_selection_predefined_country_item_image)
        ivPredefinedCountry =
            view.findViewById(R.id.gallaza_imageview_documents_issuing_country_selection_predefined_country_item_image)
        tvInformationTitleV2 = view.findViewById(R.id.gallaza_textview_common_information_title)
        tvInformationDescriptionV2 =
                view.findViewById(R.id.gallaza_textview_common_information_description)
        tvInformationTitleV2.text =
                getString(R.string.gallaza_start_identification_predefined_view_information_title_v2)
        tvInformationDescriptionV2.text =
                getString(R.string.gallaza_start_identification_predefined_view_information_description_v2)
    }

    override fun onResume() {
        super.onResume()

        // Each resume writes a log entry tagged with the session token from the shared settings.
        logger?.log(GallazaLoggingTypeEnum.COUNTRYSELECTION.tag, "onResumePredefinedCountry", gallazaMainViewModel.gallazaSettings.token)
    }

    override fun onDestroy() {
        logger?.log(GallazaLoggingTypeEnum.COUNTRYSELECTION.tag, "onDestroyPredefinedCountry", gallazaMainViewModel.gallazaSettings.token)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindClickListeners() {
        languageSelectionButton.setOnClickListener {
            // Stores this fragment's tag on the shared view model before it is asked to show the
            // camera.
            gallazaMainViewModel.setCurrentFragmentTag(tag)
            gallazaMainViewModel.setCameraVisible(true)
        }
        backButtonV2.setOnClickListener {
            gallazaMainViewModel.loggingUseCase?.log(GallazaLoggingTypeEnum.COUNTRYSELECTION.tag, "onBackPressed Predefined", gallazaMainViewModel.gallazaSettings.token)
            (activity as GallazaMainActivity).onBackPressed()
        }
        // Logs first, then starts identification, so the log entry comes before any session or
        // retake handling.
        btnCountryPredefined.setOnClickListener {
            gallazaMainViewModel.loggingUseCase?.log(GallazaLoggingTypeEnum.COUNTRYSELECTION.tag, "beginIdentificationPressed Predefined", gallazaMainViewModel.gallazaSettings.token)
            beginIdentification()
        }
    }

    private fun beginIdentification() {
        // The session starts before the country change is reported and before any step retake is
        // handled.
        gallazaMainViewModel.startIdentificationSession()
        // Reads the current value directly instead of waiting for the observer; throws
        // NullPointerException when no agreement state has been posted yet.
        val currentAgreementState = initialAgreementViewModel.agreementDataModelLiveData.value!!
        handleAgreementState(currentAgreementState)

        // Comparing with true treats a null flag as false, so the retake branch is skipped.
        if (gallazaMainViewModel.stepRetakeFlag == true) {
            (activity as GallazaMainActivity).handleStepRetake()
            gallazaMainViewModel.closeInitialView()
        }
    }

    private fun observeAgreement() {
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // re-added each time onActivityCreated runs.
        initialAgreementViewModel.agreementDataModelLiveData.observe(viewLifecycleOwner, countryObserver)
    }

    private fun handleAgreementState(newState: AgreementUiState) {
        gallazaMainViewModel.onCountryChanged()
        // onCountryChanged runs on every start, but the country is marked set only when there is one.
        // Throws if sessionView is null at that point.
        newState.predefinedCountry?.let {
            gallazaMainViewModel.sessionView!!.onCountrySet()
        }
    }

    private fun showCountryInfo(country: CountryModel) {
        with(tvPredefinedCountry) {
            text = country.name
        }
        // flagRes must name an existing drawable; getDrawable throws Resources.NotFoundException
        // otherwise.
        ivPredefinedCountry.setImageDrawable(resources.getDrawable(country.flagRes))
    }
}
