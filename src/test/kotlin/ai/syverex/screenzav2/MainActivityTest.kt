/*
 * Launches MainActivity after freshDevice is given a URL on a local port where nothing listens. It
 * checks the unreachable-server path: the error screen with a 3 s retry countdown, the
 * keep-screen-on flag, and the start of HeartbeatService. Robolectric only records that start, so
 * the test builds the service from the recorded intent to check its foreground notification.
 */
package ai.syverex.screenzav2

import ai.syverex.screenzav2.service.HeartbeatService
import ai.syverex.screenzav2.util.Constants
import android.app.NotificationManager
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsKioskWithWatchdogAndShowsRetryWhenNoServerAnswers() {
        // Binding port 0 takes a free port, and use closes it at once, so the URL points at a port
        // with no listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        freshDevice("http://127.0.0.1:$closedPort/")
        val scenario = ActivityScenario.launch(MainActivity::class.java)

        waitUntil("the error screen") {
            compose.onAllNodesWithText("No network connection").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Retrying in 3 s").assertExists()

        scenario.onActivity { activity ->
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            val started = shadowOf(activity).nextStartedService
            assertEquals(HeartbeatService::class.java.name, started.component!!.className)
            // create and startCommand(0, 1) run onCreate and onStartCommand with no flags and
            // start id 1; the foreground notification checked below is recorded during these
            // calls.
            val service = Robolectric.buildService(HeartbeatService::class.java, started).create().startCommand(0, 1).get()
            assertEquals(Constants.HEARTBEAT_NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
            assertEquals(Constants.HEARTBEAT_CHANNEL_ID, shadowOf(service).lastForegroundNotification.channelId)
            val channel = activity.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(Constants.HEARTBEAT_CHANNEL_ID)
            assertNotNull(channel)
        }
    }
}
