// The start: runs the player under Robolectric, its host here, against the server stand-in in
// stubs/, with the server setting pointing at it. It waits for the pairing code on screen, pairs it
// as the operator would, waits for the display, and prints the screens and the requests it saw.
// Run it with: mvn -B test -Dtest=PlayerStart
package ai.syverex.screenzav2

import ai.syverex.screenzav2.ui.PlayerState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val player = Player(compose)
        val server = player.server
        println("Server stand-in at ${server.baseUrl}")
        freshDevice(server.baseUrl)
        player.launch()
        var shown: PlayerState? = null
        fun reached(done: (PlayerState) -> Boolean): Boolean {
            val current = player.state
            if (current != shown) println("Screen: $current")
            shown = current
            return done(current)
        }

        waitUntil("the pairing code") { reached { it is PlayerState.Pairing } }
        val code = (player.state as PlayerState.Pairing).pairingCode
        waitUntil("the code on screen") { player.shows(code) }
        println("Pairing code on screen: $code; the operator pairs it")
        server.pair(code)
        advance(3_000)
        waitUntil("the display") { reached { it is PlayerState.Displaying } }
        println("WebView loaded: ${shadowOf(player.webView()).lastLoadedUrl}")
        println("Requests the stand-in saw:")
        server.requests.forEach { println("  $it") }
        server.close()
    }
}
