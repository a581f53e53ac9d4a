/*
 * Maps each Preferences snapshot to its AUTH_TOKEN entry and forwards null when that key is unset.
 * Identical snapshots are forwarded again, without deduplication.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class AuthTokenFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DeviceStore.Keys.AUTH_TOKEN])
    }
}
