/*
 * APPROVED, DENIED and UNVERIFIED all count as final and end the polling; retakeSteps defaults to
 * null.
 */
package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult

import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus

/**
 * The session's result as the server reports it; PROCESSING is not final.
 */
data class AuthenticationResultResponseInternal(
    val identificationStatus: AutoIdentificationStatus,
    val retakeSteps: RetakeSteps? = null
) {
    fun isFinal(): Boolean = identificationStatus != AutoIdentificationStatus.PROCESSING

    /**
     * Only APPROVED counts as verified.
     */
    fun okVerified(): Boolean = identificationStatus == AutoIdentificationStatus.APPROVED
}
