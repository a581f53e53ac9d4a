package ai.syverex.screenzav2.util

/**
 * One reading of the device's kiosk protection, as KioskManager.getStatus takes it.
 */
data class KioskStatus(
    val isDeviceOwner: Boolean,
    val isDeviceAdminActive: Boolean,
    val isLockTaskPermitted: Boolean,
    val isDefaultHomeApp: Boolean,
    val canDrawOverlays: Boolean,
    val ignoresBatteryOptimizations: Boolean
) {
    /** Device owner with lock task permitted: the device itself keeps the player in front. */
    val isFullyManagedKiosk: Boolean
        get() = isDeviceOwner && isLockTaskPermitted

    val protectionSummary: String
        get() {
            val active = listOf(
                isDeviceOwner, isDeviceAdminActive, isLockTaskPermitted,
                isDefaultHomeApp, canDrawOverlays, ignoresBatteryOptimizations
            ).count { it }
            val level = if (isFullyManagedKiosk) "Fully managed kiosk" else "Partial protection"
            return "$level ($active of 6 protections active)"
        }
}
