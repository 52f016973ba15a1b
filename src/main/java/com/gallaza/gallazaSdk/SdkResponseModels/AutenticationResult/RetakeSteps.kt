/*
 * Step names that IdentificationResultsManager maps to Step values.
 */
package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult

import java.io.Serializable

data class RetakeSteps(val stepList: List<String>) : Serializable
