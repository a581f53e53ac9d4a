/*
 * Runs the kiosk player in one activity: at creation it hides the system bars, keeps the screen on
 * over the lock screen, applies owner policies through KioskManager, builds the PlayerViewModel
 * and hands its settings callbacks to PlayerScreen. The view model's adminMode flag steers resume,
 * focus, back and leave handling. Outside admin mode each resume reapplies protection and enters
 * lock task when the device policy permits it; in admin mode policies are relaxed and the bars are
 * shown. Back presses are swallowed and counted toward a PIN dialog, and leaving the app schedules
 * a delayed relaunch.
 */
package ai.syverex.screenzav2

import ai.syverex.screenzav2.service.HeartbeatService
import ai.syverex.screenzav2.service.ScreenzaDeviceAdminReceiver
import ai.syverex.screenzav2.ui.PlayerScreen
import ai.syverex.screenzav2.ui.PlayerViewModel
import ai.syverex.screenzav2.ui.theme.ScreenzaV2Theme
import ai.syverex.screenzav2.util.Constants
import ai.syverex.screenzav2.util.KioskManager
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.tv.material3.Surface
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Single activity for the kiosk. Owns:
 *  - Immersive fullscreen (status + nav bars hidden via insets controller)
 *  - FLAG_KEEP_SCREEN_ON / show when locked / dismiss keyguard
 *  - Device Owner policies via KioskManager, reapplied on resume outside admin mode
 *  - Lock Task Mode while in kiosk (only admin mode permits leaving)
 *  - HeartbeatService — started once from onCreate
 */
class MainActivity : ComponentActivity() {
    /**
     * Held only in memory, so it resets with each new activity instance and a recreated activity
     * starts the service again; it is set true only after the start call returns without throwing.
     */
    private var heartbeatServiceRunning = false
    /**
     * Lazy and nullable; a null manager makes enterLockTaskIfAllowed skip lock task entirely.
     */
    private val devicePolicyManager: DevicePolicyManager? by lazy {
        getSystemService(DevicePolicyManager::class.java)
    }

    internal lateinit var viewModel: PlayerViewModel
    /**
     * Elapsed-realtime timestamps of recent back presses, oldest first, trimmed so only presses
     * inside the sequence window remain.
     */
    private val backPressTimestamps = ArrayDeque<Long>()

    /**
     * Created enabled, so every back press is consumed here and never finishes the activity; an
     * open PIN dialog is closed first, and that press does not count toward unlocking.
     */
    private val kioskBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (viewModel.showAdminPinDialog.value) {
                viewModel.dismissAdminPinDialog()
                return
            }
            registerBackPressForAdminUnlock()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupKioskMode()
        KioskManager.applyOwnerPolicies(this)
        dismissKeyguard()

        // The view model must exist before the back callback, the observer and the lifecycle
        // overrides run, since each of them reads viewModel.
        viewModel = ViewModelProvider(this)[PlayerViewModel::class.java]
        viewModel.initialize()

        onBackPressedDispatcher.addCallback(this, kioskBackCallback)
        ensureHeartbeatServiceRunning()
        observeAdminMode()

        setContent {
            ScreenzaV2Theme {
                Surface(modifier = Modifier.fillMaxSize(), shape = RectangleShape) {
                    PlayerScreen(
                        viewModel = viewModel,
                        onOpenWifiSettings = ::openWifiSettings,
                        onOpenDeviceSettings = ::openDeviceSettings,
                        onEnableDeviceAdmin = ::requestDeviceAdmin,
                        onOpenHomeSettings = ::openHomeSettings,
                        onRequestOverlayPermission = ::requestOverlayPermission,
                        onRequestBatteryOptimizationExemption = ::requestIgnoreBatteryOptimizations,
                        onReapplyKioskProtection = ::reapplyKioskProtection,
                    )
                }
            }
        }
    }

    private fun ensureHeartbeatServiceRunning() {
        if (!heartbeatServiceRunning) startHeartbeatService()
    }

    /**
     * The window flags cover releases before API 27, where setShowWhenLocked and setTurnScreenOn
     * do not exist; newer releases get both. Turning off decor fitting lets content draw edge to
     * edge under the hidden bars.
     */
    private fun setupKioskMode() {
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemBars()
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe from an edge shows the bars only briefly, and onWindowFocusChanged hides them
        // again when focus returns outside admin mode.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Only reveals the bars; they are hidden again by hideSystemBars on the next focus gain
     * outside admin mode or by setupKioskMode.
     */
    internal fun showSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun observeAdminMode() {
        // Launched once from onCreate; lifecycleScope cancels the collection when the activity is
        // destroyed.
        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on the next start. The current admin
            // mode is then applied again: AdminModeCollector relaxes or re-applies protection.
            repeatOnLifecycle(Lifecycle.State.STARTED, AdminModeObserver(this@MainActivity))
        }
    }

    private fun dismissKeyguard() {
        // requestDismissKeyguard exists from API 26; older releases rely on the
        // FLAG_DISMISS_KEYGUARD set in setupKioskMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        }
    }

    /**
     * Skips when the manager is missing or the device policy does not permit this package to lock
     * task, and when already locked so startLockTask is not repeated; a throwing start is
     * swallowed.
     */
    private fun enterLockTaskIfAllowed() {
        val dpm = devicePolicyManager
        if (dpm == null || !dpm.isLockTaskPermitted(packageName)) return
        if (isInLockTaskMode()) return
        runCatching { startLockTask() }
    }

    internal fun exitLockTaskIfActive() {
        if (!isInLockTaskMode()) return
        runCatching { stopLockTask() }
    }

    private fun isInLockTaskMode(): Boolean {
        val activityManager = getSystemService(ActivityManager::class.java)
        // Any state other than NONE, pinned or locked, counts as lock task mode.
        return activityManager?.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    internal fun openWifiSettings() {
        // Falls back to the wireless settings screen when no activity handles the Wi-Fi screen.
        openSettingsIntent(Intent(Settings.ACTION_WIFI_SETTINGS), Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }

    internal fun openDeviceSettings() {
        openSettingsIntent(Intent(Settings.ACTION_SETTINGS), Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
    }

    /**
     * If admin is already active, only the kiosk status is refreshed; otherwise the system
     * activation screen opens, and a failure to open it is logged rather than thrown.
     */
    internal fun requestDeviceAdmin() {
        if (ScreenzaDeviceAdminReceiver.isAdminActive(this)) {
            viewModel.refreshKioskStatus()
            return
        }
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(
                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                ScreenzaDeviceAdminReceiver.componentName(this@MainActivity),
            )
            putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Screenza uses device admin to keep the signage player locked to kiosk mode.",
            )
        }
        runCatching { startActivity(intent) }.onFailure { throwable ->
            Log.w(TAG, "Unable to open device admin activation flow", throwable)
        }
    }

    internal fun openHomeSettings() {
        openSettingsIntent(Intent(Settings.ACTION_HOME_SETTINGS), Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
    }

    /**
     * The package: URI scopes the permission screen to this app; if overlays are already allowed,
     * only the status is refreshed.
     */
    internal fun requestOverlayPermission() {
        if (KioskManager.canDrawOverlays(this)) {
            viewModel.refreshKioskStatus()
            return
        }
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName"),
        )
        runCatching { startActivity(intent) }.onFailure { throwable ->
            Log.w(TAG, "Unable to open overlay permission settings", throwable)
        }
    }

    internal fun requestIgnoreBatteryOptimizations() {
        if (KioskManager.ignoresBatteryOptimizations(this)) {
            viewModel.refreshKioskStatus()
            return
        }
        // The package-specific request dialog is tried first, and if no activity handles it the
        // general battery optimization list opens.
        openSettingsIntent(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName"),
            ),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )
    }

    /**
     * Called from onResume and from the UI. Lock task is entered last and only outside admin mode,
     * so a retry during an admin session never pins the app again.
     */
    internal fun reapplyKioskProtection() {
        setupKioskMode()
        KioskManager.applyOwnerPolicies(this)
        viewModel.refreshKioskStatus()
        if (!viewModel.adminMode.value) enterLockTaskIfAllowed()
    }

    /**
     * Only an ActivityNotFoundException from the primary intent triggers the fallback; any other
     * exception from it reaches the caller, while any failure of the fallback is logged.
     */
    private fun openSettingsIntent(primaryIntent: Intent, fallbackIntent: Intent) {
        try {
            startActivity(primaryIntent)
        } catch (_: ActivityNotFoundException) {
            runCatching { startActivity(fallbackIntent) }
                .onFailure { throwable ->
                    Log.w(TAG, "Unable to open device settings", throwable)
                }
        }
    }

    /**
     * Sliding-window counter that does nothing in admin mode. Each press is appended, then presses
     * more than BACK_KEY_SEQUENCE_WINDOW_MS older than this one are dropped from the front. If the
     * oldest stored press is outside the window by even one millisecond, it is removed before
     * counting. When the remaining count reaches BACK_KEY_SEQUENCE_COUNT, the deque is cleared, so
     * the next dialog needs a full new sequence.
     */
    private fun registerBackPressForAdminUnlock() {
        if (viewModel.adminMode.value) return
        val now = SystemClock.elapsedRealtime()
        backPressTimestamps.addLast(now)
        while (backPressTimestamps.isNotEmpty() && now - backPressTimestamps.first() > Constants.BACK_KEY_SEQUENCE_WINDOW_MS) {
            backPressTimestamps.removeFirst()
        }
        if (backPressTimestamps.size >= Constants.BACK_KEY_SEQUENCE_COUNT) {
            backPressTimestamps.clear()
            viewModel.requestAdminPinDialog()
        }
    }

    /**
     * From API 26 the service is started as a foreground service; earlier releases use
     * startService. On failure the flag stays false, so a later ensureHeartbeatServiceRunning call
     * would try again.
     */
    private fun startHeartbeatService() {
        val serviceIntent = Intent(this, HeartbeatService::class.java)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            heartbeatServiceRunning = true
        }.onFailure { throwable ->
            heartbeatServiceRunning = false
            Log.w(TAG, "Unable to start watchdog service", throwable)
        }
    }

    /**
     * Runs on every return to the foreground, so the keyguard dismissal and kiosk protection are
     * asserted again each time; the admin branch never enters lock task.
     */
    override fun onResume() {
        super.onResume()
        dismissKeyguard()
        viewModel.refreshKioskStatus()
        if (viewModel.adminMode.value) {
            // Admin session: relax owner policies and show the system bars.
            KioskManager.relaxOwnerPoliciesForAdminSession(this)
            showSystemBars()
        } else {
            reapplyKioskProtection()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again after a dialog or a transient swipe has taken focus away.
        if (hasFocus && !viewModel.adminMode.value) hideSystemBars()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (viewModel.adminMode.value) return
        // The job belongs to lifecycleScope, so it is cancelled if the activity is destroyed
        // during the delay. After KIOSK_RETURN_DELAY_MS the checks run again: if admin mode was
        // entered or the activity is already in front, nothing happens. Otherwise the activity is
        // relaunched in a new task. CLEAR_TOP with SINGLE_TOP reuses an existing instance instead
        // of stacking another.
        lifecycleScope.launch {
            delay(Constants.KIOSK_RETURN_DELAY_MS)
            if (viewModel.adminMode.value ||
                ScreenzaApp.instance.isMainActivityInForeground()
            ) {
                // Already back in front (or in admin mode) — nothing to relaunch.
                return@launch
            }
            val intent = Intent(this@MainActivity, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            }
            runCatching { startActivity(intent) }
                .onFailure { throwable ->
                    Log.w(TAG, "Unable to relaunch Screenza after user leave hint", throwable)
                }
        }
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
