/*
 * Renders the player UI by collecting the view model's state flows and picking one screen for the
 * current PlayerState, fading between screens over 400 ms. The admin screen and the PIN dialog are
 * drawn after the crossfade in the same Box, so they appear on top of whatever the player is
 * showing. Callbacks that open system settings or apply kiosk protection come from the caller and
 * are passed straight to the admin screen. PIN entry and leaving admin mode go to view model
 * methods, and the next recomposition reflects the updated flows.
 */
package ai.syverex.screenzav2.ui

import ai.syverex.screenzav2.ui.screens.AdminScreen
import ai.syverex.screenzav2.ui.screens.DisplayScreen
import ai.syverex.screenzav2.ui.screens.ErrorScreen
import ai.syverex.screenzav2.ui.screens.LoadingScreen
import ai.syverex.screenzav2.ui.screens.PairingScreen
import ai.syverex.screenzav2.ui.screens.PinDialog
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

/**
 * Root Compose screen that drives all state transitions.
 *
 * [Crossfade] fades between states so changes feel smooth rather than sudden.
 */
@Composable
fun PlayerScreen(
    viewModel: PlayerViewModel,
    onOpenWifiSettings: () -> Unit,
    onOpenDeviceSettings: () -> Unit,
    onEnableDeviceAdmin: () -> Unit,
    onOpenHomeSettings: () -> Unit,
    onRequestOverlayPermission: () -> Unit,
    onRequestBatteryOptimizationExemption: () -> Unit,
    onReapplyKioskProtection: () -> Unit
) {
    // collectAsState without an initial value works only on StateFlow, so these flows always have
    // a current value to start from.
    val state by viewModel.state.collectAsState()
    val kioskStatus by viewModel.kioskStatus.collectAsState()
    val adminMode by viewModel.adminMode.collectAsState()
    val adminModeRemaining by viewModel.adminModeRemainingSeconds.collectAsState()
    val showAdminPinDialog by viewModel.showAdminPinDialog.collectAsState()
    val enteredAdminPin by viewModel.enteredAdminPin.collectAsState()
    val adminPinAttemptsRemaining by viewModel.adminPinAttemptsRemaining.collectAsState()
    val adminPinLockoutRemaining by viewModel.adminPinLockoutRemainingSeconds.collectAsState()
    // These two flows are plain Flows with an initial value of null, so screenId and serverBaseUrl
    // stay null until they first emit.
    val screenId by viewModel.screenId.collectAsState(initial = null)
    val serverBaseUrl by viewModel.serverBaseUrl.collectAsState(initial = null)
    // The repository's server URL is the fallback while serverBaseUrl is null, whether it has not
    // emitted yet or has emitted null. This fallback is read again on every recomposition.
    val effectiveServerBaseUrl = serverBaseUrl ?: viewModel.repository.getServerUrl()

    // Box stacks its children in order, each drawn over the ones before it, so the player content
    // is drawn first, then the admin screen, then the PIN dialog.
    Box(modifier = Modifier) {
        // When state changes, the outgoing and incoming screens animate together for 400 ms.
        // Unpaired and Loading both show LoadingScreen.
        Crossfade(
            targetState = state,
            animationSpec = tween(400),
            label = "playerState"
        ) { currentState ->
            when (currentState) {
                is PlayerState.Unpaired -> LoadingScreen()
                is PlayerState.Pairing -> PairingScreen(
                    pairingCode = currentState.pairingCode,
                    serverUrl = currentState.serverUrl
                )
                is PlayerState.Loading -> LoadingScreen()
                is PlayerState.Displaying -> DisplayScreen(
                    displayUrl = currentState.displayUrl,
                    isOffline = currentState.isOffline,
                    viewModel = viewModel
                )
                is PlayerState.Error -> ErrorScreen(
                    message = currentState.message,
                    retryInSeconds = currentState.retryInSeconds
                )
            }
        }

        // Admin screen overlay on top of the current content.
        if (adminMode) {
            // Covers the current player screen only while adminMode is true. Returning to the
            // player calls exitAdminMode on the view model.
            AdminScreen(
                screenId = screenId,
                serverUrl = effectiveServerBaseUrl,
                versionName = viewModel.versionName,
                remainingSeconds = adminModeRemaining,
                kioskStatus = kioskStatus,
                deviceOwnerProvisionCommand = viewModel.deviceOwnerProvisionCommand,
                onOpenWifiSettings = onOpenWifiSettings,
                onOpenDeviceSettings = onOpenDeviceSettings,
                onEnableDeviceAdmin = onEnableDeviceAdmin,
                onOpenHomeSettings = onOpenHomeSettings,
                onRequestOverlayPermission = onRequestOverlayPermission,
                onRequestBatteryOptimizationExemption = onRequestBatteryOptimizationExemption,
                onReapplyKioskProtection = onReapplyKioskProtection,
                onReturnToPlayer = viewModel::exitAdminMode
            )
        }

        // PIN gate the operator must pass to unlock the admin menu.
        if (showAdminPinDialog) {
            // Drawn last, so it sits above the admin screen if both are shown. Each key press goes
            // to the view model, which owns the entered PIN, the attempt count and the lockout
            // countdown.
            PinDialog(
                enteredPin = enteredAdminPin,
                attemptsRemaining = adminPinAttemptsRemaining,
                lockoutRemainingSeconds = adminPinLockoutRemaining,
                onDigitPressed = viewModel::appendAdminPinDigit,
                onBackspace = viewModel::removeAdminPinDigit,
                onSubmit = viewModel::submitAdminPin,
                onDismiss = viewModel::dismissAdminPinDialog
            )
        }
    }
}
