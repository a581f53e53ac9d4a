/*
 * A no-argument callback that forwards each call to MainActivity.openDeviceSettings.
 */
package ai.syverex.screenzav2

internal class OpenDeviceSettingsCallback(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.openDeviceSettings()
    }
}
