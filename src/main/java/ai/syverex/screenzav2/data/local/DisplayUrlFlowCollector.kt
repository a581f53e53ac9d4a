/*
 * Maps each Preferences snapshot to its DISPLAY_URL entry and forwards null when that key is
 * unset. Repeated snapshots are forwarded again, without deduplication.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class DisplayUrlFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DeviceStore.Keys.DISPLAY_URL])
    }
}
