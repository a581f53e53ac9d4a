/*
 * Receives connectivity booleans, where true means connected, and mirrors them into the offline
 * flag of a Displaying state with a log entry; emissions arriving in any other state are ignored.
 */
package ai.syverex.screenzav2.ui

import kotlinx.coroutines.flow.FlowCollector

// Toggles the offline flag of the displayed content as connectivity changes.
internal class NetworkStateCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val currentState = viewModel._state.value
        if (currentState is PlayerState.Displaying) {
            // The flag is the inverse of value: emitting false sets isOffline to true.
            viewModel._state.value = currentState.copy(isOffline = !value)
            if (value) {
                viewModel.addLog("info", "Network restored")
                viewModel.flushLogs()
            } else {
                viewModel.addLog("warn", "Network lost, continuing to display cached content")
            }
        }
    }
}
