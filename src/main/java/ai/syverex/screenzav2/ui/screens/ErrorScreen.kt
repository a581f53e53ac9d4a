/*
 * Draws a full-screen centred column with the brand line, the error message in bold, and an
 * optional retry countdown beneath it.
 */
package ai.syverex.screenzav2.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Shows what went wrong and, while a retry is pending, the seconds until it runs.
 */
@Composable
fun ErrorScreen(message: String, retryInSeconds: Int) {
    // The 32 dp padding keeps long messages away from the screen edges; the items are spaced 12 dp
    // apart and centred as a group.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF111B30))
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenzaEyebrow()
        Text(
            text = message,
            color = Color(0xFFE5484D),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The countdown line appears only for a positive value, so zero or a negative count hides
        // it; for 3 it reads "Retrying in 3 s".
        if (retryInSeconds > 0) {
            Text(
                text = "Retrying in $retryInSeconds s",
                color = Color(0xFF9BA3B5),
                fontSize = 16.sp,
            )
        }
    }
}
