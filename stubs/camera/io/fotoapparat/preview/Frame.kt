// Stand-in for Fotoapparat's io.fotoapparat.preview.Frame, used because Fotoapparat is not available here.
package io.fotoapparat.preview

import android.graphics.Bitmap
import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val bitmap: Bitmap, val rotation: Int)
