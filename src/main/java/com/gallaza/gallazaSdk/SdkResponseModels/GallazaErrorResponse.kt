/*
 * An error type with an optional message; StoreIdentificationCallbackStatus.shouldReturnError
 * holds only for SERVER_ERROR.
 */
package com.gallaza.gallazaSdk.SdkResponseModels

import java.io.Serializable

data class GallazaErrorResponse(val errorType: GallazaErrorType, val message: String?) : Serializable

enum class GallazaErrorType {
    NETWORK_ERROR,
    SERVER_ERROR,
    CAMERA_PERMISSION_NOT_GRANTED,
    CAMERA_ERROR,
    LIVENESS_SDK_NOT_INTEGRATED,
    FACE_LIVENESS_ERROR,
    UNKNOWN_ERROR
}
