package ai.syverex.screenzav2.ui

private class StartRegistrationRetry2(
    private val viewModel: PlayerViewModel,
) : suspend () -> Unit {
    /**
     * Same behaviour as StartRegistrationRetry1: every call reruns startRegistration.
     */
    override suspend fun invoke() {
        viewModel.startRegistration()
    }
}
