// Stand-in for CameraX's androidx.camera.core.ImageInfo, used because CameraX is not available here.
package androidx.camera.core

class ImageInfo(val rotationDegrees: Int)
