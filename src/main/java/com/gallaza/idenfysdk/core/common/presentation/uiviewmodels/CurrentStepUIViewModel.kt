package com.gallaza.idenfysdk.core.common.presentation.uiviewmodels

import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum

/**
 * What the camera screens show for the current step: its titles, its hint (a full text, or a
 * middle word in index 1), its instruction and the frame's width-to-height ratio.
 */
class CurrentStepUIViewModel(
    val instructionEnum: InstructionEnum,
    val documentCameraFrameRatio: Float,
    val overlayTitle: Pair<Int, String?>,
    val cameraSessionTitleV2: IdentificationStepTextViewModel,
    val sessionInformationTitle: IntArray,
    val shouldShowUploadButton: Boolean
)
