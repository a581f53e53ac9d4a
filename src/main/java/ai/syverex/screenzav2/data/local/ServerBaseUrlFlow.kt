/*
 * Exposes the stored server base URL as a flow; each collect call collects the preferences flow
 * through a new ServerBaseUrlFlowCollector wrapper.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerBaseUrlFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ServerBaseUrlFlowCollector(collector))
    }
}
