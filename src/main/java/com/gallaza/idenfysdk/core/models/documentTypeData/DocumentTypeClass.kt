/*
 * A document type with its original and current step lists.
 */
package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * A document type the session offers, with the photo steps it takes.
 */
class DocumentTypeClass(
    val documentType: String,
    val originalStepList: List<CombinedStep>
) {
    /**
     * Starts as the original list; it is a var, so the steps to take can be replaced while
     * originalStepList stays unchanged.
     */
    var combinedStepList: List<CombinedStep> = originalStepList
}
