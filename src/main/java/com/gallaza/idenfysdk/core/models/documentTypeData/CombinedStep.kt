/*
 * A step of a document type; Basic is a step known only by its name.
 */
package com.gallaza.idenfysdk.core.models.documentTypeData

sealed class CombinedStep {
    abstract val name: String

    data class Basic(override val name: String) : CombinedStep()
}
