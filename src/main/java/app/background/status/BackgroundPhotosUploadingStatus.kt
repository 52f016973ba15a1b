/*
 * Pairs a step name with an upload status that can be reassigned later.
 */
package app.background.status

import com.gallaza.idenfysdk.core.networking.Status

data class BackgroundPhotosUploadingStatus(
    val step: String,
    var status: Status
)
