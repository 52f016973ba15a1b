/*
 * Chooses the regular or the bold face through GallazaSettings.getGallazaFont.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization

enum class FontEnum {
    DEFAULT,
    DEFAULT_BOLD
}
