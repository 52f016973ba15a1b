// Stand-in for CameraX's androidx.camera.core.Camera, used because CameraX is not available here.
package androidx.camera.core

interface Camera {
    val cameraControl: CameraControl
}
