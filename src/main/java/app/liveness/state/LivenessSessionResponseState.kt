/*
 * States that LivenessHelper reports to the face screen. As sealed singletons they compare by
 * identity, and a when over them can be exhaustive without an else.
 */
package app.liveness.state

/**
 * What the liveness session reports to the face screen.
 */
sealed class LivenessSessionResponseState

object LivenessSessionStateStarted : LivenessSessionResponseState()

object LivenessSessionStateStopped : LivenessSessionResponseState()

object LivenessSessionStateSucceeded : LivenessSessionResponseState()

object LivenessSessionStateFailed : LivenessSessionResponseState()

object LivenessSessionStateUnknown : LivenessSessionResponseState()
