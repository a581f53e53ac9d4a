/*
 * Private RowScope text labels for dialog buttons: a plain Cancel plus three 22sp glyphs whose
 * weight rises from backspace (default) to zero (SemiBold) to arrow (Bold).
 */
package ai.syverex.screenzav2.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
private fun RowScope.CancelLabel() {
    Text("Cancel")
}

@Composable
private fun RowScope.BackspaceLabel() {
    Text("⌫", fontSize = 22.sp)
}

@Composable
private fun RowScope.ZeroLabel() {
    Text("0", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun RowScope.ArrowLabel() {
    Text("→", fontSize = 22.sp, fontWeight = FontWeight.Bold)
}
