/*
 * Holds a country's code, display name and the drawable resource of its flag.
 */
package com.gallaza.gallazaSdk.countriesselection.ui.model

import androidx.annotation.DrawableRes

data class CountryModel(val code: String, val name: String, @DrawableRes val flagRes: Int)
