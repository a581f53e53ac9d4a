/*
 * Pairs a display URL with its display mode, both kept as strings.
 */
package ai.syverex.screenzav2.data.repository

data class PairingResult(
    val displayUrl: String,
    val displayMode: String
)
