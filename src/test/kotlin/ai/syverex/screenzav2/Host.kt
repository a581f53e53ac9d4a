package ai.syverex.screenzav2

import ai.syverex.screenzav2.data.local.DeviceStore
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/*
 * Drives the app under Robolectric: the main looper is paused, while HTTP calls and DataStore I/O
 * finish on real threads, so each step runs what is due and lets that work land.
 */

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A fresh device: nothing stored but the server setting, when given. */
fun freshDevice(serverBaseUrl: String?) = runBlocking {
    val store = DeviceStore(app)
    store.clearAll()
    if (serverBaseUrl != null) store.saveServerBaseUrl(serverBaseUrl)
}

fun settle(rounds: Int = 4) = repeat(rounds) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(25)
}

/** Advances the main looper's clock by [ms] in one-second steps. */
fun advance(ms: Long) {
    var left = ms
    while (left > 0) {
        val step = minOf(1_000L, left)
        shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
        settle()
        left -= step
    }
}

/** Settles until [condition] holds, for at most about ten seconds of real time. */
fun waitUntil(what: String, condition: () -> Boolean) {
    repeat(400) {
        if (condition()) return
        settle(1)
    }
    throw AssertionError("timed out waiting for $what")
}
