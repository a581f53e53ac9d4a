package ai.syverex.screenzav2.data.local

import ai.syverex.screenzav2.util.Constants
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AdminPinFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    /**
     * Every preferences snapshot emits, even when the PIN itself is unchanged.
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the default PIN when none is stored
        downstream.emit(value[DeviceStore.Keys.ADMIN_PIN] ?: Constants.ADMIN_DEFAULT_PIN)
    }
}
