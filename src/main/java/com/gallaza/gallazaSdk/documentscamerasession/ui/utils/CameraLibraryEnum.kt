/*
 * A sealed hierarchy with one object per camera library, plus the gallery as a photo source.
 */
package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

/**
 * Where a photo came from.
 */
sealed class CameraLibraryEnum

object FotoapparatCameraLibrary : CameraLibraryEnum()

sealed class PhotoSource : CameraLibraryEnum() {
    object GALLERY : PhotoSource()
}
