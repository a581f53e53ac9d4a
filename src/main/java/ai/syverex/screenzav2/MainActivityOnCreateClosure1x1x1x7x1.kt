package ai.syverex.screenzav2

internal class MainActivityOnCreateClosure1x1x1x7x1(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.reapplyKioskProtection()
    }
}
