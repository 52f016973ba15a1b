/*
 * A step title comes in one of three forms: a known step's string resource, a preformatted title
 * for an unknown step, or an additional step's title and description resources.
 */
package com.gallaza.idenfysdk.core.common.presentation.uiviewmodels

sealed class IdentificationStepTextViewModel

class IdentificationStepTextViewModelStepIsDefined(val resTitle: Int) : IdentificationStepTextViewModel()

class IdentificationStepTextViewModelStepIsNotDefined(val customFormattedUnknownStepTitle: String) :
    IdentificationStepTextViewModel()

class IdentificationAdditionalStepTextViewModelStepIsDefined(val resTitle: Int, val resDescriptionFullPart: Int) :
    IdentificationStepTextViewModel()
