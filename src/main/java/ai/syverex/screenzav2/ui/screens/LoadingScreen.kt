/*
 * Provides the loading screen, a centred column with the brand line above a fixed "Loading…" text,
 * and ScreenzaEyebrow, the bold, widely spaced brand text that the error and pairing screens also
 * show.
 */
package ai.syverex.screenzav2.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
fun LoadingScreen() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF111B30)),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenzaEyebrow()
        Text(text = "Loading…", color = Color(0xFF9BA3B5), fontSize = 16.sp)
    }
}

/** The brand line over the player's own screens, as on the admin screen and the PIN dialog. */
@Composable
internal fun ScreenzaEyebrow() {
    // Takes no parameters, so every screen that uses it shows the same text, colour and size; the
    // 5 sp letter spacing spreads the capitals.
    Text(
        text = "SCREENZA",
        color = Color(0xFF00D4AA),
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 5.sp,
    )
}
