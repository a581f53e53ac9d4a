package ai.syverex.screenzav2

import ai.syverex.screenzav2.util.Constants
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.webkit.ServiceWorkerController
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * Application class — ensures the notification channel is created
 * and configures the WebView runtime for kiosk mode.
 */
class ScreenzaApp : Application() {

    /** Class name of the most recently resumed Screenza Activity, or null when none is visible. */
    @Volatile
    var foregroundActivityClassName: String? = null
        private set

    /** True while at least one Screenza Activity is visible to the user. */
    @Volatile
    var isAppInForeground: Boolean = false
        private set

    private var startedActivityCount = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(AppActivityCallbacks())
        configureWebViewRuntime()
        createNotificationChannel()
    }

    /**
     * Tightens the WebView runtime defaults for a kiosk display: disables
     * remote debugging and blocks service-worker file access. Content access
     * and network loads stay enabled for service workers.
     */
    private fun configureWebViewRuntime() {
        WebView.setWebContentsDebuggingEnabled(false)
        val swSettings = ServiceWorkerController.getInstance().serviceWorkerWebSettings
        swSettings.allowContentAccess = true
        swSettings.allowFileAccess = false
        swSettings.blockNetworkLoads = false
        swSettings.cacheMode = WebSettings.LOAD_DEFAULT
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                Constants.HEARTBEAT_CHANNEL_ID,
                Constants.HEARTBEAT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW // Silent, no badge
            ).apply {
                description = "Keeps the Screenza player running in the background"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    fun isMainActivityInForeground(): Boolean =
        isAppInForeground && foregroundActivityClassName == MainActivity::class.java.name

    private inner class AppActivityCallbacks : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) {
            startedActivityCount += 1
            isAppInForeground = startedActivityCount > 0
        }

        override fun onActivityResumed(activity: Activity) {
            foregroundActivityClassName = activity.javaClass.name
        }

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) {
            startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
            isAppInForeground = startedActivityCount > 0
            if (!isAppInForeground) foregroundActivityClassName = null
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    companion object {
        lateinit var instance: ScreenzaApp
            private set
    }
}
