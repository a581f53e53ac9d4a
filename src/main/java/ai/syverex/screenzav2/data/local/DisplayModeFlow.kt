/*
 * Exposes the stored display mode as a flow; each collect call collects the preferences flow
 * through a new DisplayModeFlowCollector wrapper.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisplayModeFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(DisplayModeFlowCollector(collector))
    }
}
