/*
 * Exposes the stored screen id as a Flow<String?>. It collects the wrapped preferences flow
 * through ScreenIdFlowCollector, so each preferences snapshot yields one value.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScreenIdFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ScreenIdFlowCollector(collector))
    }
}
