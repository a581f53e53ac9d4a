/*
 * Exposes the stored display URL as a Flow<String?>. It collects the wrapped preferences flow
 * through DisplayUrlFlowCollector, so each preferences snapshot yields one value.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisplayUrlFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(DisplayUrlFlowCollector(collector))
    }
}
