/*
 * Closed set of player screen states; Pairing, Error and Displaying carry data, with
 * retryInSeconds defaulting to 0 and isOffline to false.
 */
package ai.syverex.screenzav2.ui

sealed class PlayerState {
    data object Loading : PlayerState()
    data object Unpaired : PlayerState()
    data class Pairing(val pairingCode: String, val serverUrl: String) : PlayerState()
    data class Error(val message: String, val retryInSeconds: Int = 0) : PlayerState()
    data class Displaying(val displayUrl: String, val isOffline: Boolean = false) : PlayerState()
}
