/*
 * A no-argument callback that forwards each call to MainActivity.requestDeviceAdmin.
 */
package ai.syverex.screenzav2

internal class RequestDeviceAdminCallback(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.requestDeviceAdmin()
    }
}
