/*
 * A no-argument callback that forwards each call to MainActivity.openWifiSettings.
 */
package ai.syverex.screenzav2

internal class OpenWifiSettingsCallback(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.openWifiSettings()
    }
}
