package ai.syverex.screenzav2.data.api

// Response types
data class HeartbeatResponse(
    val ok: Boolean,
    val commands: List<String>?
)
