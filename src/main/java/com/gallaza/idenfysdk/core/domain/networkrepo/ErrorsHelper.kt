/*
 * Names two error types and builds a user message by inserting an error type's enum name into one
 * string resource.
 */
package com.gallaza.idenfysdk.core.domain.networkrepo

import android.content.Context
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorType
import com.gallazaSdk.R

object ErrorsHelper {
    val LIVENESS_SDK_NOT_INTEGRATED = GallazaErrorType.LIVENESS_SDK_NOT_INTEGRATED
    val FACE_LIVENESSS_ERROR_IDENTIFIER = GallazaErrorType.FACE_LIVENESS_ERROR

    /**
     * Every identifier uses the same face-liveness string; only the inserted name differs.
     */
    fun getErrorMessageFromIdentifier(context: Context, identifier: GallazaErrorType): String =
        context.getString(R.string.gallaza_error_face_liveness, identifier.name)
}
