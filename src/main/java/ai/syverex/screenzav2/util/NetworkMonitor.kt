/*
 * Reports default-network connectivity through ConnectivityManager, both as a one-off check and as
 * a flow of changes, and names the active network's transport.
 */
package ai.syverex.screenzav2.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Connectivity of the device's default network.
 */
class NetworkMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    /** The current state first, then each change of the default network. */
    fun isOnline(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        // The current state is sent before the callback is registered, so collectors get a value
        // at once; distinctUntilChanged then drops the repeat when the first onAvailable reports
        // the same state.
        trySend(isCurrentlyOnline())
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Unregisters the callback when the collector stops or is cancelled.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    /**
     * Checks only whether a default network exists, not whether it has working internet access.
     */
    fun isCurrentlyOnline(): Boolean = connectivityManager.activeNetwork != null

    /** "wifi", "ethernet", "cellular" or "other"; null while offline. */
    fun currentNetworkType(): String? {
        val network = connectivityManager.activeNetwork ?: return null
        // A network whose capabilities cannot be read still counts as online, so it maps to
        // "other" rather than null.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "other"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }
}
