/*
 * Private text labels for two admin buttons; as RowScope extensions they can only be called with a
 * RowScope receiver, such as inside a Row.
 */
package ai.syverex.screenzav2.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.Text

@Composable
private fun RowScope.ReturnToPlayerLabel() {
    Text("Return to player", fontWeight = FontWeight.SemiBold)
}

@Composable
private fun RowScope.ReapplyKioskProtectionLabel() {
    Text("Re-apply kiosk protection")
}
