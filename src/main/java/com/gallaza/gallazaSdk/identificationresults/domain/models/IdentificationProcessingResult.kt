/*
 * Wraps the auto-identification status; only UNVERIFIED counts as unverified, and every other
 * status gives false.
 */
package com.gallaza.gallazaSdk.identificationresults.domain.models

import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus

data class IdentificationProcessingResult(val autoIdentificationStatus: AutoIdentificationStatus) {
    fun isUnverified(): Boolean = autoIdentificationStatus == AutoIdentificationStatus.UNVERIFIED
}
