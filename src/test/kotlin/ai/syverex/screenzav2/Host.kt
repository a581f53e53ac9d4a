package ai.syverex.screenzav2

import ai.syverex.screenzav2.data.local.DeviceStore
import ai.syverex.screenzav2.ui.PlayerState
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.SignageServerStandIn

/*
 * Drives the app under Robolectric: the main looper is paused, while HTTP calls and DataStore I/O
 * finish on real threads, so each step runs what is due and lets that work land.
 */

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A fresh device: nothing stored but the server setting, when given. */
fun freshDevice(serverBaseUrl: String?) = runBlocking {
    composeClock = null
    // The default view model factory keeps the first Application it saw; each test has its own.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val store = DeviceStore(app)
    store.clearAll()
    if (serverBaseUrl != null) store.saveServerBaseUrl(serverBaseUrl)
}

/** Compose's test clock runs the composition's effects; the Player under test hands it in. */
private var composeClock: ComposeTestRule? = null

fun settle(rounds: Int = 4) = repeat(rounds) {
    shadowOf(Looper.getMainLooper()).idle()
    composeClock?.waitForIdle()
    Thread.sleep(25)
}

/** Advances the main looper's clock by [ms] in steps of [stepMs]. */
fun advance(ms: Long, stepMs: Long = 1_000L) {
    var left = ms
    while (left > 0) {
        val step = minOf(stepMs, left)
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

/** The player as a user starts it, against the server stand-in. */
class Player(private val compose: ComposeTestRule, val server: SignageServerStandIn = SignageServerStandIn()) {
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(): Player {
        composeClock = compose
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return this
    }

    /** Closes the activity and starts it again, as after a reboot. */
    fun restart(): Player {
        scenario.close()
        return launch()
    }

    fun <T> activity(block: (MainActivity) -> T): T {
        var result: Result<T>? = null
        scenario.onActivity { result = runCatching { block(it) } }
        return result!!.getOrThrow()
    }

    val state: PlayerState get() = activity { it.viewModel.state.value }

    fun shows(text: String): Boolean =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun webView(): WebView {
        var webView: WebView? = null
        waitUntil("the WebView") {
            compose.waitForIdle()
            webView = activity { it.window.decorView.findWebView() }
            webView != null
        }
        return webView!!
    }

    /** Registers, waits for the code, has the operator pair it and waits for the display. */
    fun pairedDisplay(): SignageServerStandIn.Screen {
        freshDevice(server.baseUrl)
        launch()
        waitUntil("the pairing code") { state is PlayerState.Pairing }
        val screen = server.screens.last()
        server.pair(screen.pairingCode)
        advance(3_000)
        waitUntil("the display") { state is PlayerState.Displaying }
        return screen
    }

    /** Waits until the player has registered anew and shows the new pairing code. */
    fun waitForNewRegistration(registrations: Int) =
        waitUntil("registration number $registrations") {
            val current = state
            server.screens.size == registrations && current is PlayerState.Pairing &&
                current.pairingCode == server.screens.last().pairingCode
        }
}

private fun View.findWebView(): WebView? = when (this) {
    is WebView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
    else -> null
}
