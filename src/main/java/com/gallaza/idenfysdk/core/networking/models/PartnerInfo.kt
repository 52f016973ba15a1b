package com.gallaza.idenfysdk.core.networking.models

/**
 * What the server tells of the session: the partner's options, the countries it accepts and the
 * document types it offers, each with its steps.
 */
data class PartnerInfo(
    val recordIdentification: Boolean,
    val zoomLiveliness: Boolean,
    val languageSelection: Boolean,
    val countries: List<String>,
    val predefinedCountry: String?,
    val documentTypes: Map<String, List<String>>
)
