/*
 * jsonName equals the enum name, so renaming a constant changes the value that is sent.
 */
package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * The photo steps of a session; a step's JSON name is its enum name.
 */
enum class Step {
    FRONT,
    BACK,
    FACE,
    LIVENESS;

    val jsonName: String
        get() = name
}
