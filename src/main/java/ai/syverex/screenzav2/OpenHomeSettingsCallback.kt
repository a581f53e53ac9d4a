/*
 * A no-argument callback that forwards each call to MainActivity.openHomeSettings.
 */
package ai.syverex.screenzav2

internal class OpenHomeSettingsCallback(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.openHomeSettings()
    }
}
