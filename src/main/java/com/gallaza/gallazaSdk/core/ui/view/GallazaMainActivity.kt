package com.gallaza.gallazaSdk.core.ui.view

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.camera.viewmodel.CameraViewModel.Screen
import app.country.ui.PredefinedCountryFragment
import com.gallazaSdk.R
import documenttype.view.DocumentTypeFragment
import gallaza.initialagreement.ui.InitialAgreementFragment
import java.util.Locale

/**
 * The SDK's one activity: it shows the screens in the session's order and returns the answer to
 * the host.
 */
class GallazaMainActivity : ResultActivity() {
    private var toolbarTitle: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gallaza_activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.gallaza_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbarTitle = findViewById(R.id.gallaza_toolbar_title)

        observeResults()
        observeFlowState()
        observeCloseRequests()
        viewModel.screenLive.observe(this) { screen -> if (savedInstanceState == null || screen != currentScreen) showScreen(screen) }
        viewModel.loadingLive.observe(this) { visible ->
            findViewById<View>(R.id.gallaza_progress_bar).visibility = if (visible == true) View.VISIBLE else View.GONE
        }
        viewModel.closeSdkLive.observe(this) { if (it == true) finish() }
        viewModel.languageSelectionLive.observe(this) { if (it == true) showLanguageSelection() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                navigateBack()
            }
        })
    }

    private var currentScreen: Screen? = null

    private fun showScreen(screen: Screen) {
        currentScreen = screen
        val fragment: Fragment = when (screen) {
            Screen.AGREEMENT -> InitialAgreementFragment()
            Screen.PREDEFINED_COUNTRY -> PredefinedCountryFragment()
            Screen.DOCUMENT_TYPES -> DocumentTypeFragment()
            Screen.CAMERA -> return
        }
        toolbarTitle?.setText(
            if (screen == Screen.DOCUMENT_TYPES) R.string.gallaza_document_type_title else R.string.gallaza_initial_agreement_toolbar_title
        )
        supportFragmentManager.beginTransaction()
            .replace(R.id.gallaza_fragment_container, fragment, screen.name)
            .commitNow()
    }

    fun getToolbarTitle(): TextView? = toolbarTitle

    fun handleStepRetake() {
        viewModel.startStepRetake()
    }

    /**
     * From the document types back to the first screen; from the first screen out of the SDK.
     */
    fun navigateBack() {
        when (currentScreen) {
            Screen.DOCUMENT_TYPES -> viewModel.screenLive.value =
                if (viewModel.partnerInfo?.predefinedCountry != null) Screen.PREDEFINED_COUNTRY else Screen.AGREEMENT
            else -> handleBackPress()
        }
    }

    /**
     * The languages that the SDK's strings hold; the chosen one applies to the screens from the
     * current one on.
     */
    private fun showLanguageSelection() {
        val languages = resources.getStringArray(R.array.gallaza_languages)
        AlertDialog.Builder(this, R.style.GallazaStyleAlertDialog)
            .setTitle(R.string.gallaza_language_selection_title)
            .setItems(languages.map { Locale(it).displayLanguage }.toTypedArray()) { _, which ->
                val locale = Locale(languages[which])
                Locale.setDefault(locale)
                val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
                @Suppress("DEPRECATION")
                resources.updateConfiguration(configuration, resources.displayMetrics)
                currentScreen?.let { showScreen(it) }
            }
            .setOnDismissListener { viewModel.setCameraVisible(false) }
            .show()
    }
}
