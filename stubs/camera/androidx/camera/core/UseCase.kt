// Stand-in for CameraX's androidx.camera.core.UseCase, used because CameraX is not available here.
package androidx.camera.core

abstract class UseCase
