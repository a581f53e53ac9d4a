/*
 * Declares the app's device admin receiver, with static helpers that ask DevicePolicyManager
 * whether this component is an active admin and whether this package is device owner.
 */
package ai.syverex.screenzav2.service

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/**
 * The app's device admin component; provisioning it as device owner lets KioskManager apply the
 * owner policies.
 */
class ScreenzaDeviceAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun componentName(context: Context): ComponentName =
            ComponentName(context, ScreenzaDeviceAdminReceiver::class.java)

        /**
         * Returns false when DevicePolicyManager is unavailable, because the null result is
         * compared with true.
         */
        fun isAdminActive(context: Context): Boolean =
            context.getSystemService(DevicePolicyManager::class.java)
                ?.isAdminActive(componentName(context)) == true

        fun isDeviceOwner(context: Context): Boolean =
            context.getSystemService(DevicePolicyManager::class.java)
                ?.isDeviceOwnerApp(context.packageName) == true
    }
}
