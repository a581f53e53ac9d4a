/*
 * Holds a heartbeat reply: a success flag plus optional command strings.
 */
package ai.syverex.screenzav2.data.api

data class HeartbeatResponse(
    val ok: Boolean,
    val commands: List<String>?
)
