/*
 * Applies each emitted admin-mode flag to the activity: true relaxes owner policies, shows system
 * bars and leaves lock task, while false reapplies kiosk protection.
 */
package ai.syverex.screenzav2

import ai.syverex.screenzav2.util.KioskManager
import kotlinx.coroutines.flow.FlowCollector

internal class AdminModeCollector(
    private val activity: MainActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            KioskManager.relaxOwnerPoliciesForAdminSession(activity)
            activity.showSystemBars()
            activity.exitLockTaskIfActive()
        } else {
            activity.reapplyKioskProtection()
        }
    }
}
