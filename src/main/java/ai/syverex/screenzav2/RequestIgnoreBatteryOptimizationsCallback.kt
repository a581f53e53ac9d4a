/*
 * A no-argument callback that forwards each call to
 * MainActivity.requestIgnoreBatteryOptimizations.
 */
package ai.syverex.screenzav2

internal class RequestIgnoreBatteryOptimizationsCallback(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.requestIgnoreBatteryOptimizations()
    }
}
