/*
 * Emits the pairing code entry of every preference snapshot, or null when it is absent; repeated
 * values are not filtered out.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PairingCodeFlowCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[DeviceStore.Keys.PAIRING_CODE])
    }
}
