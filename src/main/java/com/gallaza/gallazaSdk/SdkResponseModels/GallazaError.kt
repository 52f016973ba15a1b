package com.gallaza.gallazaSdk.SdkResponseModels

/**
 * An error on its way to the host; seconds is the wait, in milliseconds, before it returns.
 */
data class GallazaError(
    val gallazaErrorResponse: GallazaErrorResponse,
    val terminateWithoutWaitingResult: Boolean = false,
    val seconds: Int = 0
)
