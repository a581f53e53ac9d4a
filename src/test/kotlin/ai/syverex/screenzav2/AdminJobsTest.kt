/*
 * Tests the hidden admin entry through the Robolectric harness: quick back presses open a PIN
 * dialog, the default PIN enters admin mode, wrong PINs lock the keypad, admin mode survives a
 * restart and times out, and the admin actions launch system settings screens. Each test starts
 * from a fresh store pointed at the test server, and moves virtual time forward with advance.
 */
package ai.syverex.screenzav2

import ai.syverex.screenzav2.data.local.DeviceStore
import ai.syverex.screenzav2.ui.PlayerState
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Jobs 11 to 13: the admin PIN dialog, the admin screen and its actions. */
@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val player by lazy { Player(compose) }

    @After
    fun closeServer() = player.server.close()

    private fun start() {
        freshDevice(player.server.baseUrl)
        player.launch()
        waitUntil("the pairing screen") { player.state is PlayerState.Pairing }
    }

    /**
     * Each press is followed by one advance of exactly apartMs, because stepMs equals apartMs, so
     * the presses are apartMs apart in virtual time.
     */
    private fun backPresses(count: Int, apartMs: Long) = repeat(count) {
        player.activity { it.onBackPressedDispatcher.onBackPressed() }
        advance(apartMs, stepMs = apartMs)
    }

    private val dialogOpen get() = player.activity { it.viewModel.showAdminPinDialog.value }
    private val adminMode get() = player.activity { it.viewModel.adminMode.value }

    private fun click(label: String) {
        compose.onNodeWithText(label).performClick()
        settle()
    }

    /** Clicks an action of the admin screen's scrolling panel. */
    private fun clickAction(label: String) {
        // Scrolls first so that the action is inside the visible part of the panel before it is
        // clicked.
        compose.onNodeWithText(label).performScrollTo()
        click(label)
    }

    private fun enter(pin: String) {
        pin.forEach { click(it.toString()) }
        click("✓")
    }

    /**
     * Five presses 100 ms apart open the dialog, and the default PIN then enters admin mode.
     */
    private fun unlock() {
        backPresses(5, 100)
        waitUntil("the PIN dialog") { player.shows("Admin PIN") }
        enter("1987")
        waitUntil("admin mode") { adminMode && player.shows("Admin access") }
    }

    @Test
    fun fiveQuickBackPressesOpenThePinDialogAndTheDefaultPinEntersAdminMode() {
        start()
        // Five presses one second apart do not count as the gesture, while five presses 200 ms
        // apart do, and the dialog opens only on the fifth.
        backPresses(5, 1_000)
        assertFalse(dialogOpen)
        advance(5_000)
        backPresses(4, 200)
        assertFalse(dialogOpen)
        backPresses(1, 200)
        waitUntil("the PIN dialog") { player.shows("Admin PIN") }

        // A back press closes the open dialog; the dialog's Return to Slideshow button is checked
        // next as the other way out.
        player.activity { it.onBackPressedDispatcher.onBackPressed() }
        waitUntil("the dialog to close") { !dialogOpen }
        backPresses(5, 100)
        waitUntil("the PIN dialog again") { player.shows("Return to Slideshow") }
        click("Return to Slideshow")
        waitUntil("the dialog to close") { !dialogOpen }

        backPresses(5, 100)
        waitUntil("the PIN dialog again") { player.shows("Admin PIN") }
        // The fifth digit is past the length cap and is dropped.
        "19877".forEach { click(it.toString()) }
        // After the extra digit is dropped, backspace removes the final 7 and a new 7 restores
        // 1987, which shows that deletion works.
        click("⌫")
        click("7")
        click("✓")
        waitUntil("the admin screen") { adminMode && player.shows("Admin access") }
        assertFalse(dialogOpen)
    }

    @Test
    fun threeWrongPinsLockTheKeypadUntilTheLockoutEnds() {
        start()
        backPresses(5, 100)
        waitUntil("the PIN dialog") { player.shows("Admin PIN") }
        // After one wrong PIN two attempts remain; the third wrong PIN starts a lockout that
        // disables the keypad for 30 s of clock time.
        enter("1111")
        waitUntil("two attempts left") { player.shows("2 attempts remaining") }
        enter("2222")
        enter("3333")
        waitUntil("the lockout") { player.shows("Too many attempts") }
        compose.onNodeWithText("1").assertIsNotEnabled()
        // Once 30 s have passed the lockout ends and the keys are enabled again, but admin mode
        // stays off.
        advance(30_000)
        waitUntil("the lockout to end") { !player.shows("Too many attempts") }
        compose.onNodeWithText("1").assertIsEnabled()
        assertFalse(adminMode)
    }

    @Test
    fun adminScreenCountsDownSurvivesARestartAndEndsByReturnOrTimeout() {
        val screen = player.pairedDisplay()
        unlock()
        assertTrue(player.shows(screen.id))
        assertTrue(player.shows(player.server.baseUrl))
        assertTrue(player.shows("5:00"))
        click("Return to player")
        waitUntil("admin mode to end") { !adminMode && !player.shows("Admin access") }

        unlock()
        // Admin mode is persisted, so a relaunch goes straight back to the admin screen.
        player.restart()
        waitUntil("admin mode after restart") { adminMode && player.shows("Admin access") }
        // 301 s, advanced in 10 s steps, runs past the five-minute deadline; after that the stored
        // flag also reads as off.
        advance(301_000, stepMs = 10_000)
        waitUntil("admin mode to time out") { !adminMode && !player.shows("Admin access") }
        assertFalse(runBlocking { DeviceStore(app).isAdminModeEnabled() })
    }

    @Test
    fun adminActionsOpenTheirSystemScreens() {
        // Registers a second home activity with a set priority, so the package manager resolves
        // more than one launcher before the home-settings action is clicked.
        val otherLauncher = ResolveInfo().apply {
            priority = 100
            activityInfo = ActivityInfo().apply { packageName = "com.example.launcher"; name = "Home" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), otherLauncher)
        start()
        unlock()
        val shadowApp = shadowOf(app)
        // Earlier starts are cleared so that each call to opened reads the intent fired by its own
        // click.
        shadowApp.clearNextStartedActivities()
        fun opened(label: String): Intent {
            clickAction(label)
            return shadowApp.nextStartedActivity
        }
        assertEquals(Settings.ACTION_WIFI_SETTINGS, opened("WiFi settings").action)
        assertEquals(Settings.ACTION_SETTINGS, opened("Device settings").action)
        val addAdmin = opened("Enable device admin")
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, addAdmin.action)
        assertEquals(
            "ai.syverex.screenzav2.service.ScreenzaDeviceAdminReceiver",
            addAdmin.getParcelableExtra<android.content.ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN)!!.className,
        )
        assertEquals(Settings.ACTION_HOME_SETTINGS, opened("Set as home app").action)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened("Overlay permission").action)
        val battery = opened("Battery exemption")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:ai.syverex.screenzav2", battery.dataString)
    }

    @Test
    fun missingSettingsScreenFallsBackAndAGrantedPermissionOnlyRefreshesTheStatus() {
        start()
        unlock()
        val shadowApp = shadowOf(app)
        shadowApp.clearNextStartedActivities()
        // With activity checking on, starting an intent that nothing resolves fails, so the WiFi
        // action must fall back to the wireless settings screen, which does resolve.
        shadowApp.checkActivities(true)
        val wireless = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Wireless" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_WIRELESS_SETTINGS), wireless)
        clickAction("WiFi settings")
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowApp.nextStartedActivity.action)

        // With the overlay permission already granted, clicking its action starts nothing and only
        // refreshes the status, which drops that action from the screen.
        ShadowSettings.setCanDrawOverlays(true)
        clickAction("Overlay permission")
        assertNull(shadowApp.nextStartedActivity)
        waitUntil("the refreshed status") { !player.shows("Overlay permission") }
    }
}
