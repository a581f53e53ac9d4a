/*
 * Persists the player's pairing, session and admin state in a Preferences DataStore reached
 * through context.dataStore. Each value is exposed as a Flow that maps the whole preferences
 * snapshot to one key, and each suspend getter takes the first emission of that flow for a one-off
 * read. Each writer runs one edit transaction, so fields saved together, as in saveRegistration or
 * savePairingResult, land together. Admin mode is stored as an epoch-millisecond deadline rather
 * than a flag: isAdminModeEnabled compares it with the clock and removes it once it has passed.
 */
package ai.syverex.screenzav2.data.local

import ai.syverex.screenzav2.util.Constants
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class DeviceStore(
    private val context: Context
) {
    /**
     * The string names are what the values are stored under, so renaming one leaves values saved
     * under the old name unread.
     */
    internal object Keys {
        val SCREEN_ID = stringPreferencesKey("screen_id")
        val AUTH_TOKEN = stringPreferencesKey("auth_token")
        val DISPLAY_URL = stringPreferencesKey("display_url")
        val LAST_MANIFEST_VERSION = stringPreferencesKey("last_manifest_version")
        val SERVER_BASE_URL = stringPreferencesKey("server_base_url")
        val PAIRING_CODE = stringPreferencesKey("pairing_code")
        val DISPLAY_MODE = stringPreferencesKey("display_mode")
        val ADMIN_PIN = stringPreferencesKey("admin_pin")
        val ADMIN_MODE_UNTIL_EPOCH_MS = longPreferencesKey("admin_mode_until_epoch_ms")
    }

    val screenId: Flow<String?> = context.dataStore.data.map { it[Keys.SCREEN_ID] }
    val authToken: Flow<String?> = context.dataStore.data.map { it[Keys.AUTH_TOKEN] }
    val displayUrl: Flow<String?> = context.dataStore.data.map { it[Keys.DISPLAY_URL] }
    val lastManifestVersion: Flow<String?> = context.dataStore.data.map { it[Keys.LAST_MANIFEST_VERSION] }
    val serverBaseUrl: Flow<String?> = context.dataStore.data.map { it[Keys.SERVER_BASE_URL] }
    val pairingCode: Flow<String?> = context.dataStore.data.map { it[Keys.PAIRING_CODE] }
    val displayMode: Flow<String?> = context.dataStore.data.map { it[Keys.DISPLAY_MODE] }
    val adminPin: Flow<String> = AdminPinFlow(context.dataStore.data)
    /**
     * A missing deadline reads as 0, which is earlier than any current clock reading, so admin
     * mode counts as off until enableAdminMode runs.
     */
    val adminModeUntilEpochMs: Flow<Long> = context.dataStore.data.map { it[Keys.ADMIN_MODE_UNTIL_EPOCH_MS] ?: 0L }

    /**
     * Each getter reads the current snapshot once, so a caller that must follow later changes
     * should collect the matching flow instead.
     */
    suspend fun getScreenId(): String? = screenId.first()
    suspend fun getAuthToken(): String? = authToken.first()
    suspend fun getDisplayUrl(): String? = displayUrl.first()
    suspend fun getLastManifestVersion(): String? = lastManifestVersion.first()
    suspend fun getServerBaseUrl(): String? = serverBaseUrl.first()
    suspend fun getPairingCode(): String? = pairingCode.first()
    suspend fun getDisplayMode(): String? = displayMode.first()
    suspend fun getAdminPin(): String? = adminPin.first()
    suspend fun getAdminModeUntilEpochMs(): Long = adminModeUntilEpochMs.first()

    /**
     * The three values are written in one edit, so readers never see a screen id without its token
     * and code, and any earlier values are overwritten.
     */
    suspend fun saveRegistration(
        screenId: String,
        authToken: String,
        pairingCode: String
    ) {
        context.dataStore.edit { prefs ->
            prefs[Keys.SCREEN_ID] = screenId
            prefs[Keys.AUTH_TOKEN] = authToken
            prefs[Keys.PAIRING_CODE] = pairingCode
        }
    }

    suspend fun savePairingResult(
        displayUrl: String,
        displayMode: String
    ) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DISPLAY_URL] = displayUrl
            prefs[Keys.DISPLAY_MODE] = displayMode
        }
    }

    suspend fun saveManifestVersion(version: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.LAST_MANIFEST_VERSION] = version
        }
    }

    suspend fun saveServerBaseUrl(url: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.SERVER_BASE_URL] = url
        }
    }

    suspend fun saveAdminPin(pin: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.ADMIN_PIN] = pin
        }
    }

    /**
     * The deadline is wall-clock time; the default ADMIN_TIMEOUT_MS, 300000 ms, gives five minutes
     * from this call, and a later call overwrites the deadline rather than adding to it.
     */
    suspend fun enableAdminMode(durationMs: Long = Constants.ADMIN_TIMEOUT_MS) {
        context.dataStore.edit { prefs ->
            prefs[Keys.ADMIN_MODE_UNTIL_EPOCH_MS] = System.currentTimeMillis() + durationMs
        }
    }

    suspend fun clearAdminMode() {
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.ADMIN_MODE_UNTIL_EPOCH_MS)
        }
    }

    /**
     * Only pairing and playback state is removed: the server base URL, admin PIN and admin
     * deadline are kept, so pairing again reuses the same server and PIN.
     */
    suspend fun clearPlayerSession() {
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.SCREEN_ID)
            prefs.remove(Keys.AUTH_TOKEN)
            prefs.remove(Keys.DISPLAY_URL)
            prefs.remove(Keys.LAST_MANIFEST_VERSION)
            prefs.remove(Keys.PAIRING_CODE)
            prefs.remove(Keys.DISPLAY_MODE)
        }
    }

    /**
     * With a deadline of 1,000,300,000 and a clock of 1,000,000,000 this returns true. At a clock
     * of 1,000,400,000 it returns false and removes the key, and a deadline equal to the clock
     * also counts as expired. A stored 0 means no deadline, so no write is made.
     */
    suspend fun isAdminModeEnabled(): Boolean {
        val until = getAdminModeUntilEpochMs()
        val now = System.currentTimeMillis()

        return if (until > now) {
            true
        } else {
            // Drop an expired admin window so it is not checked again
            if (until != 0L) {
                clearAdminMode()
            }
            false
        }
    }

    /**
     * Unlike clearPlayerSession, this removes every key in this DataStore, including the server
     * URL, admin PIN and admin deadline.
     */
    suspend fun clearAll() {
        context.dataStore.edit { prefs ->
            prefs.clear()
        }
    }
}
