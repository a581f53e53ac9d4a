/*
 * Wraps a single boolean ok field from a response.
 */
package ai.syverex.screenzav2.data.api

data class BasicResponse(
    val ok: Boolean
)
