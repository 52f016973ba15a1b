/*
 * Wraps a running liveness session so that the screen can stop it through release.
 */
package app.identify.liveness.upload

import com.gallaza.idenfyliveness.LivenessSession

/**
 * The running liveness session, released when its screen closes.
 */
class CameraSessionController(private val session: LivenessSession) {
    fun release() {
        session.stop()
    }
}
