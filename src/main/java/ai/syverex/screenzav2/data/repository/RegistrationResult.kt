/*
 * Bundles a screen id, an auth token and a pairing code as strings.
 */
package ai.syverex.screenzav2.data.repository

data class RegistrationResult(
    val screenId: String,
    val authToken: String,
    val pairingCode: String
)
