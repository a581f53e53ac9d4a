/*
 * Sets the display URL and display mode in one transform. When it is applied in a single edit,
 * readers see both keys change together.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SavePairingResultEdit(
    private val displayUrl: String,
    private val displayMode: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DeviceStore.Keys.DISPLAY_URL] = displayUrl
        preferences[DeviceStore.Keys.DISPLAY_MODE] = displayMode
    }
}
