/*
 * Chooses which of the two CameraX routes produces a document photo.
 */
package com.gallaza.gallazaSdk.sharedcamerasession.ui.model

enum class CameraXPhotoTakingType {
    /** The photo is the analyser's latest frame. */
    IMAGE_ANALYSIS,

    /** The photo is taken by CameraX's image capture. */
    IMAGE_CAPTURE
}
