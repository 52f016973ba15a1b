/*
 * Runs the initial agreement screen: two consent checkboxes, a country picker that opens a dialog,
 * and a submit button. Views are bound in onViewCreated; onActivityCreated then applies fonts,
 * builds the coloured terms text, registers two observers and attaches listeners, so it relies on
 * the views already being found. A checkbox change writes into the current AgreementUiState and
 * posts it back to InitialAgreementViewModel, and the agreement observer then re-renders
 * enablement, check marks, button colour and the country. Submitting either starts the session
 * through the activity-scoped CameraViewModel or shows the state's error text in a Snackbar.
 */
package gallaza.initialagreement.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.camera.viewmodel.CameraViewModel
import app.country.ui.CountriesSelectionDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.gallaza.gallazaSdk.CoreSdkInitialization.FontEnum
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryModel
import com.gallazaSdk.R
import sdk.internal.feature.initialagreement.state.AgreementUiState
import sdk.internal.feature.initialagreement.tracking.AgreementTracker
import sdk.internal.feature.initialagreement.ui.viewmodel.InitialAgreementViewModel

class InitialAgreementFragment : Fragment(),
    CountriesSelectionDialogFragment.CountriesSelectionCallback {

    /**
     * Used both to open the countries dialog and to look it up later, so a dialog that is already
     * shown is found instead of being opened again.
     */
    private val TAG = "COUNTRIES_SELECTION_DIALOG_FRAGMENT"

    private var rootView: View? = null
    private lateinit var checkBox: CheckBox
    private lateinit var checkBox2: CheckBox
    private lateinit var submitOkButton: AppCompatButton
    private lateinit var countriesSelectionButton: ConstraintLayout
    private lateinit var bottomCountriesArrow: AppCompatImageView
    private lateinit var tvIssuingCountry: TextView
    private lateinit var termsAndConditions: TextView
    private lateinit var countrySelectionText: TextView

    private var countriesSelectionDialog: CountriesSelectionDialogFragment? = null

    /**
     * Scoped to the activity, so this instance is shared with everything else that asks the same
     * activity for it; onCreate's activity!! needs the fragment to be attached.
     */
    lateinit var gallazaMainViewModel: CameraViewModel
    lateinit var initialAgreementViewModel: InitialAgreementViewModel

    /**
     * Holds the last non-null state that the agreement observer received.
     */
    private var agreementData: AgreementUiState? = null

    private lateinit var countryIconDrawable: AppCompatImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gallazaMainViewModel =
            ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)
        initialAgreementViewModel =
            ViewModelProviders.of(this).get(InitialAgreementViewModel::class.java)
    }

    @SuppressLint("RestrictedApi")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Stays hidden until bindCountry has a flag to show.
        countryIconDrawable.visibility = View.GONE

        (activity as GallazaMainActivity).getToolbarTitle()
            ?.apply { this.text = this@InitialAgreementFragment.resources.getString(R.string.gallaza_initial_agreement_toolbar_title) }

        val tracker = AgreementTracker.instance
        // Marks the current state as tracked before the screen is tracked; when the value is null
        // nothing is marked, but trackScreen is still called.
        tracker.uiStateLiveData.value?.tracked = true
        tracker.trackScreen(tracker.uiStateLiveData)

        with(GallazaController.getInstance()) {
            // When no settings exist, the fonts from the layout stay as they are.
            settings?.let {
                submitOkButton.typeface = it.getGallazaFont(FontEnum.DEFAULT_BOLD)
                checkBox.typeface = it.getGallazaFont(FontEnum.DEFAULT)
                checkBox2.typeface = it.getGallazaFont(FontEnum.DEFAULT)
                countrySelectionText.typeface = it.getGallazaFont(FontEnum.DEFAULT_BOLD)
                tvIssuingCountry.typeface = it.getGallazaFont(FontEnum.DEFAULT_BOLD)
                termsAndConditions.typeface = it.getGallazaFont(FontEnum.DEFAULT_BOLD)
            }
        }

        setupTermsText()
        // Observers are registered before the listeners are set, but LiveData delivers values only
        // once the view owner is started, so the listeners already exist at that point. Setting
        // isChecked to the value it already has fires no listener, so the write-back round trip
        // stops after one pass.
        observeAgreementData()
        observeDialogVisibility()
        setupListeners()
    }

    /**
     * Does nothing when the fragment has no activity. Every part gets a trailing space, so the
     * five parts read as one sentence in alternating text and accent colours.
     */
    private fun setupTermsText() {
        activity?.let {
            val builder = SpannableStringBuilder()
            // Each part gets its own span instance, a span object can only cover one range
            builder.append(
                createColoredText(
                    ForegroundColorSpan(ContextCompat.getColor(it, R.color.gallazaInitialAgreementTextColor)),
                    resources.getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_2_message_part_1) + " "
                )
            )
            builder.append(
                createColoredText(
                    ForegroundColorSpan(ContextCompat.getColor(it, R.color.gallazaInitialAgreementButtonColor)),
                    resources.getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_2_message_part_2) + " "
                )
            )
            builder.append(
                createColoredText(
                    ForegroundColorSpan(ContextCompat.getColor(it, R.color.gallazaInitialAgreementTextColor)),
                    resources.getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_2_message_part_3) + " "
                )
            )
            builder.append(
                createColoredText(
                    ForegroundColorSpan(ContextCompat.getColor(it, R.color.gallazaInitialAgreementButtonColor)),
                    resources.getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_2_message_part_4) + " "
                )
            )
            builder.append(
                createColoredText(
                    ForegroundColorSpan(ContextCompat.getColor(it, R.color.gallazaInitialAgreementTextColor)),
                    resources.getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_2_message_part_5) + " "
                )
            )

            checkBox.text = builder
        }
    }

    /**
     * The span covers the whole string, for example 0 to 4 for "abc ". With EXCLUSIVE_EXCLUSIVE,
     * text inserted at either edge does not take on the colour.
     */
    private fun createColoredText(span: ForegroundColorSpan, message: String): SpannableString {
        val spannableString = SpannableString(message)
        spannableString.setSpan(
            span,
            0,
            spannableString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    private fun setupListeners() {
        countriesSelectionButton.setOnClickListener {
            activity?.let {
                val fragmentManager = it.supportFragmentManager
                // Repeated taps while the dialog is open find it by TAG and open no second one.
                if (fragmentManager.findFragmentByTag(TAG) == null) {
                    val beginTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                    countriesSelectionDialog = CountriesSelectionDialogFragment.newInstance()
                    // Links the dialog back to this fragment with request code 5.
                    countriesSelectionDialog!!.setTargetFragment(
                        this@InitialAgreementFragment,
                        5
                    )
                    countriesSelectionDialog!!.show(beginTransaction, TAG)
                }
            }
        }

        // Changes the current state object in place and posts it again. When the current value is
        // null, nothing is changed and null is passed on.
        checkBox2.setOnCheckedChangeListener { _, b ->
            initialAgreementViewModel.agreementDataModelLiveData.value?.isSecondChecked = b
            initialAgreementViewModel.postAgreementState(initialAgreementViewModel.agreementDataModelLiveData.value)
        }

        checkBox.setOnCheckedChangeListener { _, b ->
            initialAgreementViewModel.agreementDataModelLiveData.value?.isFirstChecked = b
            initialAgreementViewModel.postAgreementState(initialAgreementViewModel.agreementDataModelLiveData.value)
        }

        submitOkButton.setOnClickListener {
            // The !! throws if no state has been set yet, so a click on submit assumes the view
            // model already holds one.
            if (initialAgreementViewModel.agreementDataModelLiveData.value!!.isAgreed) {
                onAgreementAccepted()
            } else {
                var message: CharSequence? = null

                val errRes = initialAgreementViewModel.agreementDataModelLiveData.value!!.errorRes

                // No Snackbar appears when the state has no error resource, so the click then
                // shows nothing.
                if (errRes != null) {
                    val errMsg = resources.getText(errRes)
                    if (errMsg != null) {
                        message = errMsg
                    }
                }
                // rootView is the view inflated in onCreateView and serves as the Snackbar anchor.
                message?.let { Snackbar.make(rootView!!, it, Snackbar.LENGTH_SHORT).show() }
            }
        }
    }

    private fun onAgreementAccepted() {
        // The session starts before the country is applied. Retake handling runs only when
        // stepRetakeFlag is exactly true; null or false skip it.
        gallazaMainViewModel.startIdentificationSession()
        applyAgreementState(initialAgreementViewModel.agreementDataModelLiveData.value!!)

        if (gallazaMainViewModel.stepRetakeFlag == true) {
            (activity as GallazaMainActivity).handleStepRetake()
            gallazaMainViewModel.closeInitialView()
        }
    }

    private fun observeAgreementData() {
        initialAgreementViewModel.agreementDataModelLiveData.observe(
            viewLifecycleOwner,
            agreementObserver
        )
    }

    private fun observeDialogVisibility() {
        gallazaMainViewModel.dialogVisibilityLiveData.observe(
            viewLifecycleOwner,
            dialogVisibilityObserver
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvIssuingCountry =
            view.findViewById(R.id.select_your_document_issuing_country)
        checkBox = view.findViewById(R.id.checkBox)
        termsAndConditions = view.findViewById(R.id.terms_and_conditions)
        checkBox2 = view.findViewById(R.id.checkBox2)
        // The one-argument Html.fromHtml renders the HTML tags in the string resource as styled
        // text.
        checkBox2.setText(Html.fromHtml(getString(R.string.gallaza_initial_agreement_terms_and_conditions_checkbox_1_message)))

        submitOkButton = view.findViewById(R.id.submitButton)
        countriesSelectionButton = view.findViewById(R.id.countries_button_selection)
        bottomCountriesArrow = view.findViewById(R.id.countries_selection_arrow)
        countrySelectionText = view.findViewById(R.id.countries_selection_country)
        countryIconDrawable = view.findViewById(R.id.country_icon_drawable)
    }

    private val agreementObserver = Observer<AgreementUiState?> {
        if (it == null) {
            return@Observer
        }
        else {
            this.agreementData = it

            // The button colour follows isAgreed, while its enabled flag follows isSubmitEnabled,
            // so the two can differ.
            countriesSelectionButton.isEnabled = it.isCountrySelectionEnabled
            submitOkButton.isEnabled = it.isSubmitEnabled
            checkBox.isChecked = it.isFirstChecked
            checkBox2.isChecked = it.isSecondChecked
            setSubmitButtonColor(it.isAgreed)

            // The arrow is hidden when selection is disabled, and nothing here shows it again.
            if (!it.isCountrySelectionEnabled) bottomCountriesArrow.visibility = View.GONE
            it.selectedCountry?.let { country -> bindCountry(country) }
            // The predefined country is bound after the selected one, so when both are set the
            // predefined one is displayed and the title switches to the predefined text.
            it.predefinedCountry?.let { country ->
                tvIssuingCountry.text =
                    resources.getText(R.string.gallaza_initial_agreement_title_issuing_document_country_predefined)
                bindCountry(country)
            }
        }
    }

    /**
     * Dismisses only on true. The dialog is looked up by TAG rather than taken from the field, so
     * this also finds one that the fragment manager recreated.
     */
    private val dialogVisibilityObserver = Observer<Boolean?> {
        if (it == null) return@Observer
        else if (it) {
            countriesSelectionDialog = activity?.supportFragmentManager
                ?.findFragmentByTag(TAG) as? CountriesSelectionDialogFragment
            countriesSelectionDialog?.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each time this view is torn down, the shared view model is put into its waiting state.
        gallazaMainViewModel.setWaitingState(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        rootView = inflater.inflate(
            R.layout.gallaza_initial_agreement_fragment_layout,
            container,
            false
        )

        return rootView
    }

    private fun bindCountry(country: CountryModel) {
        countrySelectionText.text = country.name
        countryIconDrawable.visibility = View.VISIBLE
        // Uses the country's flagRes drawable and makes the icon visible, which undoes the hiding
        // done in onActivityCreated.
        countryIconDrawable.setImageDrawable(resources.getDrawable(country.flagRes))
    }

    /**
     * onCountryChanged always runs first. A predefined country goes through sessionView!!, which
     * throws if sessionView is null; otherwise selectedCountry is passed as is, even when it is
     * null.
     */
    private fun applyAgreementState(viewModel: AgreementUiState) {
        gallazaMainViewModel.onCountryChanged()

        if (viewModel.predefinedCountry != null) {
            gallazaMainViewModel.sessionView!!.onCountrySet()
        } else {
            gallazaMainViewModel.onCountrySelected(viewModel.selectedCountry)
        }
    }

    @SuppressLint("RestrictedApi")
    fun setSubmitButtonColor(enabled: Boolean) {
        if (enabled) {
            submitOkButton.setBackgroundColor(resources.getColor(R.color.gallazaInitialAgreementButtonColor))
            submitOkButton.supportBackgroundTintList =
                ContextCompat.getColorStateList(
                    context!!,
                    R.color.gallazaInitialAgreementButtonColor
                )
        } else {
            submitOkButton.setBackgroundColor(resources.getColor(R.color.gallazaInitialAgreementButtonColorUnFocused))
            submitOkButton.supportBackgroundTintList =
                ContextCompat.getColorStateList(
                    context!!,
                    R.color.gallazaInitialAgreementButtonColorUnFocused
                )
        }
    }
}
