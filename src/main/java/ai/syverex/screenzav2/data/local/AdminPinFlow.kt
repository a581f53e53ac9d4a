/*
 * Turns a stream of stored preference snapshots into a stream of admin PIN strings by wrapping the
 * downstream collector in AdminPinFlowCollector.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdminPinFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AdminPinFlowCollector(collector))
    }
}
