/*
 * Connects the player to its screen backend: it reads credentials and settings from DeviceStore,
 * calls ScreenzaApi endpoints, and wraps each outcome in ApiResult as Success, HttpError or
 * NetworkError. Registration comes first, storing the screen id, auth token and pairing code; the
 * later calls read these back and give a 401 HttpError, or false for sendLog, when any they need
 * is missing. Pairing saves a display URL and mode, and getStoredDisplayUrl later moves that URL
 * onto the current app host. The base URL and API are fetched again on every access, so a changed
 * server setting applies to the next call.
 */
package ai.syverex.screenzav2.data.repository

import ai.syverex.screenzav2.data.api.ApiClient
import ai.syverex.screenzav2.data.api.DeviceInfo
import ai.syverex.screenzav2.data.api.HeartbeatRequest
import ai.syverex.screenzav2.data.api.LogRequest
import ai.syverex.screenzav2.data.api.ManifestData
import ai.syverex.screenzav2.data.api.RegisterRequest
import ai.syverex.screenzav2.data.api.ScreenzaApi
import ai.syverex.screenzav2.data.local.DeviceStore

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager

import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class DeviceRepository(
    private val context: Context,
    private val store: DeviceStore
) {
    // The stored server base URL setting, else the built-in host.
    private val appBaseUrl: HttpUrl
        get() = (runBlocking { store.getServerBaseUrl() } ?: "https://app.display-player.example/").toHttpUrl()

    private val baseUrl: String
        get() = appBaseUrl.toString().removeSuffix("/")

    /**
     * Looked up on every access with the current baseUrl, so the repository never has to be
     * rebuilt after the server setting changes.
     */
    private val api: ScreenzaApi
        get() = ApiClient.getApi(baseUrl)

    // Keeps only path, query and fragment so the URL always points at the app host.
    private fun resolveDisplayUrl(pathOrUrl: String): String {
        // A relative path resolves against the app host, and an absolute URL keeps its own host,
        // which the rebuild below replaces. If resolution fails, the app host itself is returned.
        val resolved = appBaseUrl.resolve(pathOrUrl.trim()) ?: return appBaseUrl.toString()
        return appBaseUrl.newBuilder()
            .encodedPath(resolved.encodedPath)
            .encodedQuery(resolved.encodedQuery)
            .encodedFragment(resolved.encodedFragment)
            .build()
            .toString()
    }

    /**
     * Builds the hardware snapshot that is sent with registration and with every heartbeat.
     */
    fun buildDeviceInfo(): DeviceInfo {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getRealMetrics reports the full display size without subtracting the system bars.
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(metrics)

        // Width before height in pixels, for example "1920x1080".
        val screenResolution = "${metrics.widthPixels}x${metrics.heightPixels}"

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // totalMem is in bytes and the division truncates to whole megabytes, so 3,221,225,472
        // bytes gives 3072.
        val ramMb = (memInfo.totalMem / (1024 * 1024)).toInt()

        // Free space on the data partition. Any exception here sends null for this field instead
        // of failing the whole snapshot.
        val storageMb = try {
            val stat = StatFs(Environment.getDataDirectory().path)
            (stat.availableBytes / (1024 * 1024)).toInt()
        } catch (_: Exception) {
            null
        }

        return DeviceInfo(
            os = "android",
            osVersion = Build.VERSION.RELEASE,
            appVersion = "1.0",
            resolution = screenResolution,
            ramMb = ramMb,
            freeStorageMb = storageMb
        )
    }

    /**
     * The device name is manufacturer plus model, and the orientation is always sent as landscape.
     */
    suspend fun register(): ApiResult<RegistrationResult> {
        return try {
            val response = api.register(
                RegisterRequest(
                    name = "${Build.MANUFACTURER} ${Build.MODEL}",
                    orientation = "landscape",
                    deviceInfo = buildDeviceInfo()
                )
            )
            val body = response.body()
            if (response.isSuccessful && body?.ok == true) {
                val screen = body.screen!!
                // Credentials are stored before Success is returned, so the calls that follow can
                // find the token and screen id.
                store.saveRegistration(screen.id, screen.authToken, screen.pairingCode)
                ApiResult.Success(
                    RegistrationResult(
                        screenId = screen.id,
                        authToken = screen.authToken,
                        pairingCode = screen.pairingCode
                    )
                )
            } else {
                // The server's error body is preferred, with a fixed message when there is none.
                val errorMsg = response.errorBody()?.string() ?: "Registration failed"
                ApiResult.HttpError(response.code(), errorMsg)
            }
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Success(null) means the screen is not paired yet. A value comes back only when the server
     * reports paired and also supplies a display URL.
     */
    suspend fun pollPairing(): ApiResult<PairingResult?> {
        val authToken = store.getAuthToken()
            ?: return ApiResult.HttpError(401, "No auth token")
        return try {
            val response = api.pollPairing(authToken)
            // Checked before the body is read, so a 401 always carries the fixed "Unauthorized"
            // message and not the server's text.
            if (response.code() == 401) {
                return ApiResult.HttpError(401, "Unauthorized")
            }
            val body = response.body()
            if (response.isSuccessful && body?.ok == true) {
                if (body.paired && body.displayUrl != null) {
                    val resolvedDisplayUrl = resolveDisplayUrl(body.displayUrl)
                    // A missing mode defaults to "menu_only", the same default getStoredDisplayUrl
                    // uses.
                    val displayMode = body.displayMode ?: "menu_only"
                    store.savePairingResult(resolvedDisplayUrl, displayMode)
                    ApiResult.Success(PairingResult(resolvedDisplayUrl, displayMode))
                } else {
                    ApiResult.Success(null)
                }
            } else {
                val errorMsg = response.errorBody()?.string() ?: "Poll failed"
                ApiResult.HttpError(response.code(), errorMsg)
            }
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Returns the command strings the server queued for this screen. A successful response with no
     * body or no commands gives an empty list.
     */
    suspend fun sendHeartbeat(
        uptimeSeconds: Long,
        currentDisplayMode: String?,
        currentContentVersion: String?,
        networkType: String?
    ): ApiResult<List<String>> {
        val screenId = store.getScreenId()
            ?: return ApiResult.HttpError(401, "No screen ID")
        val authToken = store.getAuthToken()
            ?: return ApiResult.HttpError(401, "No auth token")
        return try {
            val response = api.heartbeat(
                screenId = screenId,
                token = authToken,
                body = HeartbeatRequest(
                    status = "ok",
                    uptimeSeconds = uptimeSeconds,
                    currentDisplayMode = currentDisplayMode,
                    currentContentVersion = currentContentVersion,
                    networkType = networkType,
                    deviceInfo = buildDeviceInfo()
                )
            )
            if (response.code() == 401) {
                return ApiResult.HttpError(401, "Unauthorized")
            }
            if (response.isSuccessful) {
                val body = response.body()
                // Commands are taken from any 2xx response, with no check of an ok flag.
                ApiResult.Success(body?.commands ?: emptyList())
            } else {
                ApiResult.HttpError(response.code(), "Heartbeat failed")
            }
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Needs both the screen id and the token, which go to the endpoint as separate arguments.
     */
    suspend fun getManifest(): ApiResult<ManifestData> {
        val screenId = store.getScreenId()
            ?: return ApiResult.HttpError(401, "No screen ID")
        val authToken = store.getAuthToken()
            ?: return ApiResult.HttpError(401, "No auth token")
        return try {
            val response = api.getManifest(screenId, authToken)
            if (response.code() == 401) {
                return ApiResult.HttpError(401, "Unauthorized")
            }
            val body = response.body()
            // A 2xx response without a manifest still becomes an HttpError that carries that 2xx
            // code.
            if (response.isSuccessful && body?.manifest != null) {
                ApiResult.Success(body.manifest)
            } else {
                val errorMsg = response.errorBody()?.string() ?: "Manifest fetch failed"
                ApiResult.HttpError(response.code(), errorMsg)
            }
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Success(false) means the server answered ok but does not report this screen as existing; a
     * missing exists field also counts as false.
     */
    suspend fun checkScreenStatus(): ApiResult<Boolean> {
        val authToken = store.getAuthToken()
            ?: return ApiResult.HttpError(401, "No auth token")
        return try {
            val response = api.screenStatus(authToken)
            val body = response.body()
            if (response.isSuccessful && body?.ok == true) {
                ApiResult.Success(body.exists == true)
            } else if (response.code() == 401) {
                ApiResult.HttpError(401, "Unauthorized")
            } else {
                ApiResult.HttpError(response.code(), "Screen status check failed")
            }
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Best-effort logging. It returns false for missing credentials, a failed response or an
     * exception alike, so a caller cannot tell these cases apart.
     */
    suspend fun sendLog(
        level: String,
        message: String,
        logContext: Map<String, Any>? = null
    ): Boolean {
        val screenId = store.getScreenId() ?: return false
        val authToken = store.getAuthToken() ?: return false
        return try {
            val response = api.sendLog(
                screenId = screenId,
                token = authToken,
                body = LogRequest(level = level, message = message, context = logContext)
            )
            response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    suspend fun hasStoredCredentials(): Boolean {
        // True only if both values are stored; a saved pairing code alone is not enough.
        return store.getScreenId() != null && store.getAuthToken() != null
    }

    suspend fun hasDisplayUrl(): Boolean {
        return store.getDisplayUrl() != null
    }

    suspend fun getStoredDisplayUrl(): String? {
        val storedDisplayUrl = store.getDisplayUrl() ?: return null
        val resolvedDisplayUrl = resolveDisplayUrl(storedDisplayUrl)
        if (resolvedDisplayUrl != storedDisplayUrl) {
            store.savePairingResult(
                resolvedDisplayUrl,
                store.getDisplayMode() ?: "menu_only"
            )
        }
        return resolvedDisplayUrl
    }

    suspend fun getStoredDisplayMode(): String? {
        return store.getDisplayMode()
    }

    suspend fun getStoredPairingCode(): String? {
        return store.getPairingCode()
    }

    suspend fun getStoredManifestVersion(): String? {
        return store.getLastManifestVersion()
    }

    suspend fun saveManifestVersion(version: String) {
        store.saveManifestVersion(version)
    }

    /**
     * Clears the stored player session, then resets the shared ApiClient.
     */
    suspend fun clearCredentials() {
        store.clearPlayerSession()
        ApiClient.resetClient()
    }

    /**
     * Returns the base URL without its trailing slash.
     */
    fun getServerUrl(): String = baseUrl
}
