/*
 * Reply to screenStatus; exists and paired describe the screen behind the token.
 */
package ai.syverex.screenzav2.data.api

data class ScreenStatusResponse(
    val ok: Boolean,
    val exists: Boolean,
    val screenId: String?,
    val status: String?,
    val paired: Boolean?
)
