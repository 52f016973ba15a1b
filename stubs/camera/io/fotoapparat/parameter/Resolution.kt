// Stand-in for Fotoapparat's io.fotoapparat.parameter.Resolution, used because Fotoapparat is not available here.
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int)
