/*
 * The face screen implements this so that LivenessHelper can mask the preview and report each
 * session state.
 */
package app.identify.liveness.upload

import app.liveness.state.LivenessSessionResponseState

interface LivenessResponseListener {
    fun onLivenessSessionResponse(livenessSessionResponseState: LivenessSessionResponseState)

    /** The liveness module takes over the camera: the preview is masked. */
    fun showLivenessMask()
}
