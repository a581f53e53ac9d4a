/*
 * Emits the last manifest version entry of every preference snapshot, or null when it is absent;
 * repeated values are not filtered out.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastManifestVersionFlowCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[DeviceStore.Keys.LAST_MANIFEST_VERSION])
    }
}
