/*
 * Heartbeat payload; only status and uptime have non-null defaults, so a bare HeartbeatRequest()
 * sends "ok" with zero uptime.
 */
package ai.syverex.screenzav2.data.api

data class HeartbeatRequest(
    val status: String = "ok",
    val uptimeSeconds: Long = 0,
    val currentDisplayMode: String? = null,
    val currentContentVersion: String? = null,
    val networkType: String? = null,
    val deviceInfo: DeviceInfo? = null
)
