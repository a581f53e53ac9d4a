/*
 * Stores the screen id, auth token and pairing code in one transform. Applied in a single edit,
 * ScreenIdFlow and AuthTokenFlow never observe only part of it.
 */
package ai.syverex.screenzav2.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveRegistrationEdit(
    private val screenId: String,
    private val authToken: String,
    private val pairingCode: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DeviceStore.Keys.SCREEN_ID] = screenId
        preferences[DeviceStore.Keys.AUTH_TOKEN] = authToken
        preferences[DeviceStore.Keys.PAIRING_CODE] = pairingCode
    }
}
