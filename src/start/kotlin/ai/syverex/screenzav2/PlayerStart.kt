// The start: runs the player under Robolectric, its host here, against the server stand-in in
// stubs/, with the server setting pointing at it. It waits for the pairing code on screen, pairs it
// as the operator would, waits for the display, and prints the screens and the requests it saw.
// Run it with: mvn -B test -Dtest=PlayerStart
package ai.syverex.screenzav2

import ai.syverex.screenzav2.ui.PlayerState
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SignageServerStandIn

@RunWith(RobolectricTestRunner::class)
class PlayerStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() = SignageServerStandIn().use { server ->
        println("Server stand-in at ${server.baseUrl}")
        freshDevice(server.baseUrl)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var state: PlayerState? = null
        fun screen(): PlayerState {
            scenario.onActivity { state = it.viewModel.state.value }
            return state!!
        }
        var shown: PlayerState? = null
        fun show(current: PlayerState) {
            if (current != shown) println("Screen: $current")
            shown = current
        }

        waitUntil("the pairing code") { show(screen()); screen() is PlayerState.Pairing }
        val code = (screen() as PlayerState.Pairing).pairingCode
        waitUntil("the code on screen") { compose.onAllNodesWithText(code).fetchSemanticsNodes().isNotEmpty() }
        println("Pairing code on screen: $code; the operator pairs it")
        server.pair(code)
        advance(3_000)
        waitUntil("the display") { show(screen()); screen() is PlayerState.Displaying }
        var loaded: String? = null
        waitUntil("the page in the WebView") {
            compose.waitForIdle()
            scenario.onActivity { loaded = it.window.decorView.findWebView()?.let { shadowOf(it).lastLoadedUrl } }
            loaded != null
        }
        println("WebView loaded: $loaded")
        println("Requests the stand-in saw:")
        server.requests.forEach { println("  $it") }
    }

    private fun android.view.View.findWebView(): WebView? = when (this) {
        is WebView -> this
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
        else -> null
    }
}
