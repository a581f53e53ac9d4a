/*
 * Runs a foreground service whose coroutine loop relaunches MainActivity on each interval when it
 * is not in the foreground and admin mode is off. onStartCommand posts an ongoing notification,
 * calls startForeground and starts the loop at most once per service instance. START_STICKY asks
 * the system to recreate the service after it is killed. The loop runs on the main dispatcher in a
 * scope that onDestroy cancels.
 */
package ai.syverex.screenzav2.service

import ai.syverex.screenzav2.MainActivity
import ai.syverex.screenzav2.ScreenzaApp
import ai.syverex.screenzav2.data.local.DeviceStore
import ai.syverex.screenzav2.util.Constants
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground watchdog service: keeps the player process alive and brings MainActivity back to the
 * front whenever it is not there outside admin mode.
 */
class HeartbeatService : Service() {
    /**
     * Cancelled in onDestroy; the SupervisorJob keeps one failing child from cancelling the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var watchdogStarted = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, Constants.HEARTBEAT_CHANNEL_ID)
            .setContentTitle(Constants.HEARTBEAT_CHANNEL_NAME)
            .setContentText("Keeping the player on screen")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        startForeground(Constants.HEARTBEAT_NOTIFICATION_ID, notification)
        // onStartCommand runs on every start request, so without this flag each request would add
        // another loop.
        if (!watchdogStarted) {
            watchdogStarted = true
            scope.launch { watchdog() }
        }
        return START_STICKY
    }

    private suspend fun watchdog() {
        val store = DeviceStore(applicationContext)
        while (scope.isActive) {
            delay(Constants.WATCHDOG_INTERVAL_MS)
            // Admin mode is read from DeviceStore each round, so enabling it stops relaunches
            // within one interval.
            if (!ScreenzaApp.instance.isMainActivityInForeground() && !store.isAdminModeEnabled()) {
                val intent = Intent(this, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
                // A failed start is only logged, so the loop keeps running.
                runCatching { startActivity(intent) }
                    .onFailure { Log.w(TAG, "Unable to bring the player back to the front", it) }
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "HeartbeatService"
    }
}
