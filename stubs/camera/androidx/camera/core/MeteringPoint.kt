// Stand-in for CameraX's androidx.camera.core.MeteringPoint, used because CameraX is not available here.
package androidx.camera.core

class MeteringPoint(val x: Float, val y: Float)
