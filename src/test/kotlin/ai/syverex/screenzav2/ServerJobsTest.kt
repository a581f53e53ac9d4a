package ai.syverex.screenzav2

import ai.syverex.screenzav2.data.local.DeviceStore
import ai.syverex.screenzav2.ui.PlayerState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2 to 8: the player against the server stand-in, started as a user starts it. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val player by lazy { Player(compose) }
    private val server get() = player.server
    private val store get() = DeviceStore(app)
    private val registrations get() = server.requests.count { it.startsWith("POST /api/device/register") }

    @After
    fun closeServer() = server.close()

    private fun startUnpaired() {
        freshDevice(server.baseUrl)
        player.launch()
        waitUntil("the pairing screen") { player.state is PlayerState.Pairing }
    }

    /** Starts a device that was paired earlier and stored [displayUrl]. */
    private fun launchWithStoredDisplayUrl(displayUrl: String) {
        freshDevice(server.baseUrl)
        // Stores a registration and a pairing result before launch, so the player starts as a
        // paired device and makes no register request.
        runBlocking {
            store.saveRegistration("screen-9", "token-9", "CODE99")
            store.savePairingResult(displayUrl, "menu_only")
        }
        player.launch()
    }

    @Test
    fun registrationShowsTheServersCodeAndAddress() {
        startUnpaired()
        val screen = server.screens.single()
        waitUntil("the code on screen") { player.shows(screen.pairingCode) }
        assertTrue(player.shows(server.baseUrl.removeSuffix("/")))
        assertEquals("landscape", screen.orientation)
        assertTrue(screen.name!!.isNotBlank())
    }

    @Test
    fun failedRegistrationCountsDownAndRetriesWithGrowingDelays() {
        // Every register request gets 500 until cleared. The first failure shows a 3 s countdown;
        // 3 s later the second failure shows 6 s; after clearing, the third attempt succeeds,
        // hence 3 registrations.
        server.failures["register"] = 500
        freshDevice(server.baseUrl)
        player.launch()
        waitUntil("the first error") { player.shows("Retrying in 3 s") }
        assertTrue(player.shows("Registration failed"))
        advance(3_000)
        waitUntil("the second error") { player.shows("Retrying in 6 s") }
        server.failures.clear()
        advance(6_000)
        waitUntil("the pairing screen") { player.state is PlayerState.Pairing }
        assertEquals(3, registrations)
    }

    @Test
    fun pairingLoadsTheDisplayUrlPinnedToTheServer() {
        val screen = player.pairedDisplay()
        val url = "${server.baseUrl}display/${screen.id}"
        assertEquals(PlayerState.Displaying(url), player.state)
        assertEquals(url, shadowOf(player.webView()).lastLoadedUrl)
        assertEquals("playlist", runBlocking { store.getDisplayMode() })
    }

    @Test
    fun unauthorizedPairingPollRegistersAnew() {
        startUnpaired()
        server.failures["poll-pairing"] = 401
        advance(3_000)
        player.waitForNewRegistration(2)
    }

    @Test
    fun restartResumesPollingWithTheStoredCodeThenGoesStraightToTheDisplay() {
        startUnpaired()
        val code = server.screens.single().pairingCode
        player.restart()
        // The same code comes back after restart, with the address shown without baseUrl's
        // trailing slash.
        waitUntil("the stored code") { player.state == PlayerState.Pairing(code, server.baseUrl.removeSuffix("/")) }
        server.pair(code)
        advance(3_000)
        waitUntil("the display") { player.state is PlayerState.Displaying }
        player.restart()
        waitUntil("the display after restart") { player.state is PlayerState.Displaying }
        assertEquals(1, registrations)
    }

    @Test
    fun storedDisplayUrlOnAnotherHostIsPinnedToTheServer() {
        launchWithStoredDisplayUrl("https://elsewhere.example/display/screen-9?k=1#top")
        // Scheme, host and port come from baseUrl, while the stored path, query and fragment are
        // kept; the store holds this pinned form afterwards.
        val pinned = "${server.baseUrl}display/screen-9?k=1#top"
        waitUntil("the pinned display") { player.state == PlayerState.Displaying(pinned) }
        assertEquals(pinned, runBlocking { store.getDisplayUrl() })
        assertEquals(0, registrations)
    }

    @Test
    fun storedDisplayUrlWithANonWebSchemeFallsBackToTheServer() {
        launchWithStoredDisplayUrl("file:///sdcard/page.html")
        // A file: URL is not kept; the player shows baseUrl itself, trailing slash included.
        waitUntil("the server's page") { player.state == PlayerState.Displaying(server.baseUrl) }
    }

    @Test
    fun theAuthTokenStaysOutOfTheDeviceLog() {
        val logged = CopyOnWriteArrayList<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        // The handler goes on the java.util.logging logger named after OkHttpClient, so any
        // message written there is checked for the token.
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name).apply { addHandler(handler) }
        try {
            val screen = player.pairedDisplay()
            assertTrue(logged.none { screen.authToken in it })
        } finally {
            okHttpLog.removeHandler(handler)
        }
    }

    @Test
    fun heartbeatReportsTheDeviceAndRunsAQueuedReload() {
        val screen = player.pairedDisplay()
        server.queueCommand(screen.id, "reload")
        advance(60_000)
        waitUntil("a heartbeat") { server.heartbeats.isNotEmpty() }
        val beat = server.heartbeats.single()
        assertTrue(beat.get("uptimeSeconds").asLong >= 60)
        assertEquals("cellular", beat.get("networkType").asString)
        assertEquals("playlist", beat.get("currentDisplayMode").asString)
        assertEquals("1", beat.get("currentContentVersion").asString)
        assertEquals("android", beat.getAsJsonObject("deviceInfo").get("os").asString)
        waitUntil("the reload") { shadowOf(player.webView()).reloadInvocations == 1 }
    }

    @Test
    fun unauthorizedHeartbeatRegistersAnew() {
        player.pairedDisplay()
        server.failures["heartbeat"] = 401
        advance(60_000)
        player.waitForNewRegistration(2)
    }

    @Test
    fun manifestRecordsTheFirstVersionAndReloadsOnAChange() {
        val screen = player.pairedDisplay()
        advance(15_000)
        waitUntil("the first version") { runBlocking { store.getLastManifestVersion() } == "1" }
        assertEquals(0, shadowOf(player.webView()).reloadInvocations)
        server.setManifestVersion(screen.id, "2")
        advance(15_000)
        waitUntil("the reload") { shadowOf(player.webView()).reloadInvocations == 1 }
        assertEquals("2", runBlocking { store.getLastManifestVersion() })
    }

    @Test
    fun missingManifestRegistersAnew() {
        player.pairedDisplay()
        server.failures["manifest"] = 404
        advance(15_000)
        player.waitForNewRegistration(2)
    }

    @Test
    fun removedScreenRegistersAnew() {
        val screen = player.pairedDisplay()
        server.remove(screen.id)
        advance(60_000)
        player.waitForNewRegistration(2)
    }

    @Test
    fun logsReachTheServerAndUnsentOnesAreKept() {
        player.pairedDisplay()
        server.failures["logs"] = 500
        advance(30_000)
        waitUntil("the failed flush") { server.requests.any { "/logs" in it } }
        assertTrue(server.logs.isEmpty())
        server.failures.clear()
        advance(30_000)
        // Lines logged at registration and pairing reach the server on the next flush, 30 s later,
        // which shows the failed batch was kept.
        waitUntil("the kept logs") { server.logs.any { it.get("message").asString.startsWith("Paired!") } }
        assertTrue(server.logs.any { it.get("message").asString.startsWith("Registered successfully") })
    }

    @Test
    fun aFailedSendMidBatchPutsBackOnlyTheUnsentLines() {
        player.pairedDisplay()
        player.activity { activity -> listOf("X", "Y", "X").forEach { activity.viewModel.addLog("info", it) } }
        // Four log requests succeed and the fifth fails with 500 once. The first request takes the
        // count from 4 to 3; the fifth takes it from 0 to -1, and remove clears the entry.
        server.faultAfter["logs"] = 4
        advance(30_000)
        waitUntil("the failed send") { server.faultAfter.isEmpty() }
        // The failed flush ends and waits its 30 s while this advance is under way.
        advance(35_000)
        val sent = { server.logs.map { it.get("message").asString }.filter { it in setOf("X", "Y") } }
        // The test waits for at least three lines, then compares them exactly after settle(), so a
        // line sent twice fails the test as surely as a lost one.
        waitUntil("the unsent line") { sent().size >= 3 }
        settle()
        assertEquals(listOf("X", "Y", "X"), sent())
    }
}
