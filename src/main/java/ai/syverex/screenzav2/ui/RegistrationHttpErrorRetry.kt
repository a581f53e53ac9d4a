/*
 * Suspend callback whose every invocation restarts registration through the given view model.
 */
package ai.syverex.screenzav2.ui

private class RegistrationHttpErrorRetry(
    private val viewModel: PlayerViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.startRegistration()
    }
}
