/*
 * Overwrites SERVER_BASE_URL with the given url and leaves every other stored key as it was.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveServerBaseUrlEdit(
    private val url: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DeviceStore.Keys.SERVER_BASE_URL] = url
    }
}
