package ai.syverex.screenzav2.ui

private class RegistrationNetworkErrorRetry(
    private val viewModel: PlayerViewModel,
) : suspend () -> Unit {
    /**
     * Same behaviour as RegistrationHttpErrorRetry: every call reruns startRegistration.
     */
    override suspend fun invoke() {
        viewModel.startRegistration()
    }
}
