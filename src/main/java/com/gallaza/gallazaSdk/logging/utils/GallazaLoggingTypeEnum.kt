/*
 * Logging categories, each carrying the tag string used when logging.
 */
package com.gallaza.gallazaSdk.logging.utils

enum class GallazaLoggingTypeEnum(val tag: String) {
    CAMERALOG("CameraLog"),
    CAMERASESSION("CameraSession"),
    COUNTRYSELECTION("CountrySelection"),
    DOCUMENTSELECTION("DocumentSelection")
}
