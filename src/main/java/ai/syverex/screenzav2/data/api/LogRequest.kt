/*
 * Carries one log entry, and the context map defaults to null when it is omitted.
 */
package ai.syverex.screenzav2.data.api

data class LogRequest(
    val level: String,
    val message: String,
    val context: Map<String, Any>? = null
)
