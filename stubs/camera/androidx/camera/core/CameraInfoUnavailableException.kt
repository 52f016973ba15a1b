// Stand-in for CameraX's androidx.camera.core.CameraInfoUnavailableException, used because CameraX is not available here.
package androidx.camera.core

class CameraInfoUnavailableException(message: String) : Exception(message)
