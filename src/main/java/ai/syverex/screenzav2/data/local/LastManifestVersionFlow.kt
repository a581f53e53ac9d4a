/*
 * Exposes the last manifest version as a flow; each collect call collects the preferences flow
 * through a new LastManifestVersionFlowCollector wrapper.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastManifestVersionFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(LastManifestVersionFlowCollector(collector))
    }
}
