// Stand-in for Fotoapparat's io.fotoapparat.parameter.FocusMode, used because Fotoapparat is not available here.
package io.fotoapparat.parameter

sealed class FocusMode {
    object Auto : FocusMode()
    object ContinuousFocusPicture : FocusMode()
    object ContinuousFocusVideo : FocusMode()
}
