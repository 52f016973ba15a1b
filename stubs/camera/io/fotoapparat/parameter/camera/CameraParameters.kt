// Stand-in for Fotoapparat's io.fotoapparat.parameter.camera.CameraParameters, used because Fotoapparat is not available here.
package io.fotoapparat.parameter.camera

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode

class CameraParameters(val flashMode: Flash, val focusMode: FocusMode)
