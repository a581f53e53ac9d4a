/*
 * Inspects and applies the Android device policies that keep the player locked in place. getStatus
 * collects device-owner, admin, lock-task, home-app, overlay and battery flags into a KioskStatus.
 * applyOwnerPolicies does nothing unless the app is device owner. It then allowlists the package
 * for lock task, removes lock-task system UI on API 28 and above, disables the status bar and
 * keyguard, pins MainActivity as the persistent home activity, and keeps the screen awake while
 * plugged in. relaxOwnerPoliciesForAdminSession reverses only the status-bar step. Each policy
 * call has its own runCatching, so one failure is logged and the remaining steps still run.
 */
package ai.syverex.screenzav2.util

import ai.syverex.screenzav2.MainActivity
import ai.syverex.screenzav2.service.ScreenzaDeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

object KioskManager {
    private const val TAG = "KioskManager"

    fun getStatus(context: Context): KioskStatus {
        // dpm may be null. In that case the == true comparison reports lock task as not permitted.
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        return KioskStatus(
            isDeviceOwner = ScreenzaDeviceAdminReceiver.isDeviceOwner(context),
            isDeviceAdminActive = ScreenzaDeviceAdminReceiver.isAdminActive(context),
            isLockTaskPermitted = dpm?.isLockTaskPermitted(context.packageName) == true,
            isDefaultHomeApp = isDefaultHomeApp(context),
            canDrawOverlays = canDrawOverlays(context),
            ignoresBatteryOptimizations = ignoresBatteryOptimizations(context)
        )
    }

    fun applyOwnerPolicies(context: Context) {
        // Without device ownership the method returns with no changes.
        if (!ScreenzaDeviceAdminReceiver.isDeviceOwner(context)) return

        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return
        val admin = ScreenzaDeviceAdminReceiver.componentName(context)
        val homeActivity = ComponentName(context, MainActivity::class.java)

        runCatching {
            // This sets the allowlist to exactly this package.
            dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
        }.onFailure {
            Log.w(TAG, "Unable to allowlist Screenza for lock task", it)
        }

        // setLockTaskFeatures exists only from API 28 (P), so older devices keep their default
        // lock-task features.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                // No system UI features are allowed while in lock task
                dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
            }.onFailure {
                Log.w(TAG, "Unable to tighten lock task features", it)
            }
        }

        runCatching {
            dpm.setStatusBarDisabled(admin, true)
        }.onFailure {
            Log.w(TAG, "Unable to disable status bar", it)
        }

        runCatching {
            dpm.setKeyguardDisabled(admin, true)
        }.onFailure {
            Log.w(TAG, "Unable to disable keyguard", it)
        }

        runCatching {
            // Clearing this package's earlier persistent preferences before adding the new one
            // means repeated calls leave a single home entry.
            dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
            dpm.addPersistentPreferredActivity(admin, buildHomeIntentFilter(), homeActivity)
        }.onFailure {
            Log.w(TAG, "Unable to set Screenza as persistent home app", it)
        }

        runCatching {
            dpm.setGlobalSetting(
                admin,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                (BatteryManager.BATTERY_PLUGGED_AC or
                    BatteryManager.BATTERY_PLUGGED_USB or
                    BatteryManager.BATTERY_PLUGGED_WIRELESS).toString()
            )
        }.onFailure {
            Log.w(TAG, "Unable to enable stay-awake while plugged in", it)
        }
    }

    /**
     * Re-enables the status bar for an admin session on device-owner installs.
     */
    fun relaxOwnerPoliciesForAdminSession(context: Context) {
        if (!ScreenzaDeviceAdminReceiver.isDeviceOwner(context)) return
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return
        val admin = ScreenzaDeviceAdminReceiver.componentName(context)
        runCatching {
            // Lock task, keyguard and home-activity settings from applyOwnerPolicies stay in
            // force.
            dpm.setStatusBarDisabled(
                admin,
                false
            )
        }.onFailure {
            Log.w(TAG, "Unable to re-enable status bar for admin session", it)
        }
    }

    fun canDrawOverlays(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    fun ignoresBatteryOptimizations(context: Context): Boolean {
        // If no PowerManager is available, this reports false, as though battery optimizations
        // still apply.
        val pm = context.getSystemService(PowerManager::class.java) ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun isDefaultHomeApp(context: Context): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
        }
        // With several home apps and no default chosen, the resolved activity can be the system
        // chooser. Its package differs from ours, so the result is false.
        val resolveInfo = context.packageManager.resolveActivity(intent, 0)
        return resolveInfo?.activityInfo?.packageName == context.packageName
    }

    private fun buildHomeIntentFilter(): IntentFilter {
        return IntentFilter(Intent.ACTION_MAIN).apply {
            // Implicit activity intents are resolved with CATEGORY_DEFAULT, so a filter without it
            // would not match a home intent.
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
    }
}
