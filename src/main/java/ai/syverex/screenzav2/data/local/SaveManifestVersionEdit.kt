/*
 * Writes the given version under LAST_MANIFEST_VERSION, replacing any earlier value. It is shaped
 * as the suspend transform that DataStore's edit accepts.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveManifestVersionEdit(
    private val version: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DeviceStore.Keys.LAST_MANIFEST_VERSION] = version
    }
}
