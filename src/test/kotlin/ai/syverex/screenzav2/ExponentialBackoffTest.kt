/*
 * Checks that ExponentialBackoff starts at 3 s, doubles on each call, and caps at 300 s, so 192 s
 * is followed by 300 s; after reset it starts again at 3 s.
 */
package ai.syverex.screenzav2

import ai.syverex.screenzav2.util.ExponentialBackoff
import org.junit.Assert.assertEquals
import org.junit.Test

class ExponentialBackoffTest {
    @Test
    fun doublesFromThreeSecondsUpToTheFiveMinuteCapAndResets() {
        val backoff = ExponentialBackoff()
        assertEquals(
            listOf(3_000L, 6_000L, 12_000L, 24_000L, 48_000L, 96_000L, 192_000L, 300_000L, 300_000L),
            List(9) { backoff.nextDelay() },
        )
        backoff.reset()
        assertEquals(3_000L, backoff.nextDelay())
    }
}
