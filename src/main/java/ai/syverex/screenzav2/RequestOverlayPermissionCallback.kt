/*
 * A no-argument callback that forwards each call to MainActivity.requestOverlayPermission.
 */
package ai.syverex.screenzav2

internal class RequestOverlayPermissionCallback(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.requestOverlayPermission()
    }
}
