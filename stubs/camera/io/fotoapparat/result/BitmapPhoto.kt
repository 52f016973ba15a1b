// Stand-in for Fotoapparat's io.fotoapparat.result.BitmapPhoto, used because Fotoapparat is not available here.
package io.fotoapparat.result

import android.graphics.Bitmap

data class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)
