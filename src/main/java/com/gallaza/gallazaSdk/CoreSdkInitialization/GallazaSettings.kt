/*
 * The defaults give the DEFAULT method, no closing after processing, the classic design, hidden
 * results views and platform fonts.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

import android.graphics.Typeface

/**
 * What the host starts the SDK with: the session's token, the identification server's address, how
 * the answer returns and how the screens look.
 */
class GallazaSettings(
    val token: String,
    val apiUrl: String,
    val gallazaInitializationMethod: GallazaInitializationMethod = GallazaInitializationMethod.DEFAULT,
    val isCloseAfterProcessing: Boolean = false,
    val isDesignV2FlowEnabled: Boolean = false,
    val gallazaIdentificationResultsSettings: GallazaIdentificationResultsSettings = GallazaIdentificationResultsSettings(),
    val customRegularFont: Typeface? = null,
    val customBoldTypeFace: Typeface? = null
) {
    /**
     * Each font falls back on its own: a missing custom regular face gives Typeface.DEFAULT, and a
     * missing bold face gives Typeface.DEFAULT_BOLD. Setting only the bold face leaves regular
     * text in the platform face.
     */
    fun getGallazaFont(font: FontEnum): Typeface = when (font) {
        FontEnum.DEFAULT -> customRegularFont ?: Typeface.DEFAULT
        FontEnum.DEFAULT_BOLD -> customBoldTypeFace ?: Typeface.DEFAULT_BOLD
    }
}

/**
 * Whether a results view shows before the answer returns; without one it returns at once.
 */
class GallazaIdentificationResultsSettings(
    val isSuccessResultsViewVisible: Boolean = false,
    val isErrorResultsViewVisible: Boolean = false
)
