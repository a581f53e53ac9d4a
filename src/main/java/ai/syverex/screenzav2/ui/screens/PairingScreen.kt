/*
 * Renders the pairing screen: a centred column with the brand line, a heading, the pairing code in
 * large monospace type on a rounded dark panel, and the server address under an instruction line.
 * Both strings are shown exactly as they are passed in, with no formatting or checking.
 */
package ai.syverex.screenzav2.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Shows the pairing code large, with the server address where an operator enters it.
 */
@Composable
fun PairingScreen(pairingCode: String, serverUrl: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF111B30)),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenzaEyebrow()
        Text(
            text = "Pair this screen",
            color = Color(0xFFF8F9FC),
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        // The clip comes before the background, so the fill takes the 16 dp rounded shape; the
        // padding after it adds space inside the coloured panel around the code.
        Text(
            text = pairingCode,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF232B3A))
                .padding(horizontal = 32.dp, vertical = 16.dp),
            color = Color(0xFF00D4AA),
            fontSize = 64.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 8.sp,
        )
        // The instruction and the address are separate Text items, so each one gets the column's
        // 16 dp spacing.
        Text(text = "Enter this code at", color = Color(0xFF9BA3B5), fontSize = 16.sp)
        Text(
            text = serverUrl,
            color = Color(0xFFF8F9FC),
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
