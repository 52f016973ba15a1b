package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult

import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus
import java.io.Serializable

/**
 * The result as the host receives it.
 */
data class AuthenticationResultResponse(
    val autoIdentificationStatus: AutoIdentificationStatus,
    val retakeSteps: List<String>
) : Serializable
