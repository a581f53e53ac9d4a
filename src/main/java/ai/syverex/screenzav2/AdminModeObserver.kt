package ai.syverex.screenzav2

import kotlinx.coroutines.CoroutineScope

internal class AdminModeObserver(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    // Never returns: the admin-mode state flow is collected until the scope is cancelled.
    override suspend fun invoke(scope: CoroutineScope) {
        activity.viewModel.adminMode.collect(AdminModeCollector(activity))
    }
}
