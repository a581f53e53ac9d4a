/*
 * Reply to pollPairing, reporting whether the screen is paired and where and how to display.
 */
package ai.syverex.screenzav2.data.api

data class PollPairingResponse(
    val ok: Boolean,
    val paired: Boolean,
    val pairingCode: String?,
    val screenId: String?,
    val displayUrl: String?,
    val displayMode: String?
)
