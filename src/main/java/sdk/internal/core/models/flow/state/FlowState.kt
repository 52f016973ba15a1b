/*
 * Flow states; Completed is the only one, and it is a singleton.
 */
package sdk.internal.core.models.flow.state

sealed class FlowState {
    object Completed : FlowState()
}
