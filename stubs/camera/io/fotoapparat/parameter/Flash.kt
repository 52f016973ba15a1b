// Stand-in for Fotoapparat's io.fotoapparat.parameter.Flash, used because Fotoapparat is not available here.
package io.fotoapparat.parameter

sealed class Flash {
    object Off : Flash()
    object Torch : Flash()
}
