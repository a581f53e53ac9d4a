/*
 * Produces retry delays that grow with each call. The delay is initialMs × multiplier^attempt,
 * capped at maxMs. reset brings the next delay back to initialMs.
 */
package ai.syverex.screenzav2.util

import kotlin.math.pow

class ExponentialBackoff(
    private val initialMs: Long = Constants.BACKOFF_INITIAL_MS,
    private val maxMs: Long = Constants.BACKOFF_MAX_MS,
    private val multiplier: Double = Constants.BACKOFF_MULTIPLIER
) {
    private var attempt = 0

    fun nextDelay(): Long {
        // Once the cap is reached, later calls keep returning maxMs. Even if the power becomes
        // infinite, toLong saturates and minOf still returns maxMs.
        val delay = minOf(
            maxMs,
            (initialMs * multiplier.pow(attempt.toDouble())).toLong()
        )
        attempt++
        return delay
    }

    fun reset() {
        attempt = 0
    }
}
