/*
 * Each value holds a nullable string resource; callers must handle NONE's null instead of looking
 * up a resource.
 */
package com.gallaza.idenfysdk.core.common.presentation.models

import com.gallazaSdk.R

/**
 * What the user is told before a step's photo; NONE needs no instruction.
 */
enum class InstructionEnum(val instructionRes: Int?) {
    NONE(null),
    PASSPORT(R.string.gallaza_camera_instruction_passport),
    FACE(R.string.gallaza_camera_instruction_face)
}
