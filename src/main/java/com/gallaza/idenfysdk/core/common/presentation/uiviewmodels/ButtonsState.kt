/*
 * Immutable state saying whether the take-photo button may be pressed.
 */
package com.gallaza.idenfysdk.core.common.presentation.uiviewmodels

data class ButtonsState(private val takePhotoEnabled: Boolean) {
    fun isTakePhotoEnabled(): Boolean = takePhotoEnabled
}
