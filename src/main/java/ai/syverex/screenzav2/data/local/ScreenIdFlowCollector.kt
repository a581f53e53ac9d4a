/*
 * Maps each Preferences snapshot to its SCREEN_ID entry and forwards null until a registration has
 * stored one. Repeated snapshots are forwarded again.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class ScreenIdFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DeviceStore.Keys.SCREEN_ID])
    }
}
