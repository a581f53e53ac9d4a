/*
 * Holds device details; the defaults supply os, the Android release and the app version, so
 * callers need only set measured values.
 */
package ai.syverex.screenzav2.data.api

data class DeviceInfo(
    val os: String = "android",
    val osVersion: String = android.os.Build.VERSION.RELEASE,
    val appVersion: String = "1.0",
    val webView: String? = null,
    val resolution: String? = null,
    val ramMb: Int? = null,
    val freeStorageMb: Int? = null
)
