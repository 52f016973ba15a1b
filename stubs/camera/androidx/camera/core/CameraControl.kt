// Stand-in for CameraX's androidx.camera.core.CameraControl, used because CameraX is not available here.
package androidx.camera.core

interface CameraControl {
    /**
     * Returns nothing here; CameraX's returns a ListenableFuture.
     */
    fun enableTorch(torch: Boolean)
    fun startFocusAndMetering(action: FocusMeteringAction)
}
