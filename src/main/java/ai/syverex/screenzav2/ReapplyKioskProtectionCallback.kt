/*
 * A no-argument callback that forwards each call to MainActivity.reapplyKioskProtection.
 */
package ai.syverex.screenzav2

internal class ReapplyKioskProtectionCallback(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.reapplyKioskProtection()
    }
}
