/*
 * Tests the player's recovery paths under Robolectric: losing and regaining the network, WebView
 * HTTP and load errors, renderer crashes, bringing the player back after the user leaves, the
 * HeartbeatService watchdog, and device-owner lock task. WebView events are fired by calling the
 * installed WebViewClient directly with hand-built requests, and connectivity is changed through
 * the shadow ConnectivityManager and its registered callbacks.
 */
package ai.syverex.screenzav2

import ai.syverex.screenzav2.data.local.DeviceStore
import ai.syverex.screenzav2.service.HeartbeatService
import ai.syverex.screenzav2.service.ScreenzaDeviceAdminReceiver
import ai.syverex.screenzav2.ui.PlayerState
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9, 10, 14 and 15: offline, WebView events, the kiosk guard and the device admin. */
@RunWith(RobolectricTestRunner::class)
class KioskJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val player by lazy { Player(compose) }
    private val server get() = player.server
    /**
     * Built from the most recent registration, so after the player registers again it names the
     * new screen.
     */
    private val displayUrl get() = "${server.baseUrl}display/${server.screens.last().id}"

    @After
    fun closeServer() = server.close()

    /**
     * Reports itself as a main-frame GET of the display URL, the kind of request whose errors
     * these tests expect the player to act on.
     */
    private fun mainFrame() = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(displayUrl)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reads back the WebViewClient that the player installed, so the tests can call its callbacks
     * the way the WebView would.
     */
    private fun WebView.client(): WebViewClient = shadowOf(this).webViewClient

    private fun httpError(code: Int) {
        val webView = player.webView()
        // Builds a response with the given status and no body, and passes it to the client as an
        // error on the main frame.
        webView.client().onReceivedHttpError(webView, mainFrame(), WebResourceResponse("text/html", "utf-8", code, "Error", emptyMap(), null))
    }

    @Test
    fun losingTheNetworkMarksOfflineAndRegainingItSendsTheLogsAndKeepsTheDisplay() {
        player.pairedDisplay()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // The default network is marked inactive and every registered callback is told it was
        // lost, which is what NetworkMonitor's flow listens to.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        waitUntil("the Offline badge") { player.shows("Offline") }
        assertEquals(PlayerState.Displaying(displayUrl, isOffline = true), player.state)
        // While offline, the WebView is expected to prefer its cache and fall back to the network.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, player.webView().settings.cacheMode)

        shadowOf(connectivity).setDefaultNetworkActive(true)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        // On reconnection, the logs kept while offline reach the server, including a message that
        // starts with "Network lost".
        waitUntil("the buffered logs") { server.logs.any { it.get("message").asString.startsWith("Network lost") } }
        waitUntil("the badge to go") { !player.shows("Offline") }
        assertEquals(PlayerState.Displaying(displayUrl), player.state)
        // A single screen on the server shows that the player kept its registration through the
        // outage.
        assertEquals(1, server.screens.size)
    }

    @Test
    fun mainFrameUnauthorizedAndNotFoundRegisterAnew() {
        player.pairedDisplay()
        // A 401 on the main frame makes the player register again, which shows as a second screen
        // on the server and its new code on screen; after that screen is paired, a 404 does the
        // same.
        httpError(401)
        player.waitForNewRegistration(2)
        server.pair(server.screens.last().pairingCode)
        advance(3_000)
        waitUntil("the display") { player.state is PlayerState.Displaying }
        httpError(404)
        player.waitForNewRegistration(3)
    }

    @Test
    fun forbiddenShowsTheErrorThenReloadsAfterTheBackoff() {
        player.pairedDisplay()
        val shown = player.webView()
        // A 403 shows the error with the first 3 s backoff and destroys the WebView that was
        // showing; after 3 s the display URL loads again in a new WebView.
        httpError(403)
        waitUntil("the error screen") { player.shows("Access forbidden") && player.shows("Retrying in 3 s") }
        waitUntil("the left page released") { shadowOf(shown).wasDestroyCalled() }
        advance(3_000)
        waitUntil("the display again") { player.state == PlayerState.Displaying(displayUrl) }
        assertEquals(displayUrl, shadowOf(player.webView()).lastLoadedUrl)
    }

    @Test
    fun rendererCrashReloadsAndHostLookupErrorMarksOffline() {
        player.pairedDisplay()
        val webView = player.webView()
        // The page is moved away from the display URL first, so the reload after the crash shows
        // up in lastLoadedUrl.
        webView.loadUrl("about:blank")
        webView.client().onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        waitUntil("the reload") { shadowOf(webView).lastLoadedUrl == displayUrl }

        // A host-lookup failure on the main frame keeps the display on screen but marks it
        // offline.
        webView.client().onReceivedError(webView, mainFrame(), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        waitUntil("the offline mark") { player.state == PlayerState.Displaying(displayUrl, isOffline = true) }
    }

    @Test
    fun leavingTheAppOutsideAdminModeBringsThePlayerBack() {
        freshDevice(server.baseUrl)
        player.launch()
        waitUntil("the pairing screen") { player.state is PlayerState.Pairing }
        val shadowApp = shadowOf(app)
        fun leave() {
            shadowApp.clearNextStartedActivities()
            // Leaving is simulated as the user-leaving callback followed by a stop down to
            // CREATED.
            player.activity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
            player.scenario.moveToState(Lifecycle.State.CREATED)
        }
        leave()
        // Nothing restarts within the first 700 ms; by 750 ms MainActivity has been started again.
        advance(700)
        assertNull(shadowApp.nextStartedActivity)
        advance(50)
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)

        player.scenario.moveToState(Lifecycle.State.RESUMED)
        player.activity { it.viewModel.enterAdminMode() }
        waitUntil("admin mode") { player.activity { it.viewModel.adminMode.value } }
        // In admin mode the same leave starts nothing, even after a full second.
        leave()
        advance(1_000)
        assertNull(shadowApp.nextStartedActivity)
    }

    @Test
    fun watchdogBringsThePlayerBackWhenItIsNotInFrontOutsideAdminMode() {
        freshDevice(null)
        // Started with no activity running, so a watchdog round finds MainActivity out of front
        // and starts it.
        val service = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        val shadowApp = shadowOf(app)
        advance(5_000)
        waitUntil("the player brought back") {
            shadowApp.peekNextStartedActivity()?.component?.className == MainActivity::class.java.name
        }
        // Once admin mode is stored, the next 10 s of rounds start nothing.
        runBlocking { DeviceStore(app).enableAdminMode() }
        shadowApp.clearNextStartedActivities()
        advance(10_000)
        assertNull(shadowApp.nextStartedActivity)
        service.destroy()
    }

    @Test
    fun deviceOwnerGetsOwnerPoliciesAndLockTaskThatAdminModeLeaves() {
        val admin = ScreenzaDeviceAdminReceiver.componentName(app)
        val policies = app.getSystemService(DevicePolicyManager::class.java)
        freshDevice(server.baseUrl)
        player.launch()
        waitUntil("the pairing screen") { player.state is PlayerState.Pairing }
        // Without admin or owner status, lock task is not permitted for the package.
        assertFalse(player.activity { it.viewModel.kioskStatus.value.isDeviceAdminActive })
        assertFalse(policies.isLockTaskPermitted(app.packageName))

        shadowOf(policies).setActiveAdmin(admin)
        shadowOf(policies).setDeviceOwner(admin)
        // A restart makes the activity read the new owner state and apply its policies: the
        // package is put on the lock task list and the task is locked.
        player.restart()
        waitUntil("the pairing screen") { player.state is PlayerState.Pairing }
        val status = player.activity { it.viewModel.kioskStatus.value }
        assertTrue(status.isDeviceOwner && status.isDeviceAdminActive && status.isLockTaskPermitted)
        assertArrayEquals(arrayOf(app.packageName), policies.getLockTaskPackages(admin))
        val activityManager = app.getSystemService(ActivityManager::class.java)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)

        player.activity { it.viewModel.enterAdminMode() }
        // Entering admin mode unlocks the task; exiting locks it again.
        waitUntil("lock task left") { activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE }
        // A policy changed during the admin session is put back when the session ends.
        policies.setLockTaskPackages(admin, emptyArray())
        player.activity { it.viewModel.exitAdminMode() }
        waitUntil("lock task again") { activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED }
        assertArrayEquals(arrayOf(app.packageName), policies.getLockTaskPackages(admin))
    }
}
