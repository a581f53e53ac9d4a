/*
 * Renders a modal PIN pad for unlocking admin maintenance mode, but keeps no state of its own. The
 * typed digits, the attempts left and the lockout countdown all come from the caller, and every
 * key press goes back out through a callback. PinDialog turns the countdown into a lockout flag
 * and passes it down. PinDots uses it with the typed length to colour four animated circles, and
 * Keypad uses it to switch off its keys. The caller must update enteredPin after each callback for
 * the dots and the submit key to change, because nothing here appends, trims or checks digits.
 */
package ai.syverex.screenzav2.ui.screens

import ai.syverex.screenzav2.util.Constants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text

// ═══════════════════════════════════════════════════════════════════════════════
//  DESIGN TOKENS
// ═══════════════════════════════════════════════════════════════════════════════
private val BgPanel       = Color(0xFF141924)
private val BgCard        = Color(0xFF232B3A)
private val Accent        = Color(0xFF00D4AA)
private val TextPrimary   = Color(0xFFF8F9FC)
private val TextSecondary = Color(0xFF9BA3B5)
private val TextDim       = Color(0xFF6E7890)
/**
 * StatusRed and StatusAmber set the urgency level: amber for the lockout message and for early
 * warnings, red for the last attempt and for dots during lockout.
 */
private val StatusRed     = Color(0xFFE5484D)
private val StatusAmber   = Color(0xFFF5A623)
/**
 * Fill colour for dots whose position is at or beyond the number of typed digits.
 */
private val DotEmpty      = Color(0xFF4A5468)
private val BorderSubtle  = Color(0xFF353E50)

// ═══════════════════════════════════════════════════════════════════════════════
//  PIN DIALOG – TV PIN Entry
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * PIN entry dialog for TV-mode admin unlock.
 *
 * Dark-theme styling:
 *   - Panel background:  #141924
 *   - Accent green:      #00D4AA
 *   - Text primary:      #F8F9FC
 *   - Text secondary:    #9BA3B5
 *   - Border subtle:     #353E50
 *
 * @param enteredPin          The digits typed so far (0–4 characters).
 * @param attemptsRemaining   How many more attempts before lockout.
 * @param lockoutRemainingSeconds  >0 means we're locked out; show countdown.
 * @param onDigitPressed      Called with the digit value 0–9.
 * @param onBackspace         Called to delete one digit.
 * @param onSubmit            Called when the user presses the check (submit) button.
 * @param onDismiss           Called when the dialog is cancelled / escaped.
 */
@Composable
fun PinDialog(
    enteredPin: String,
    attemptsRemaining: Int,
    lockoutRemainingSeconds: Int,
    onDigitPressed: (Int) -> Unit,
    onBackspace: () -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit
) {
    // Any positive countdown counts as locked out. At zero or below, the keypad is enabled again,
    // so the caller must count the value down to 0 to unlock.
    val isLockedOut = lockoutRemainingSeconds > 0

    // Dialog shows the panel in its own window over the current screen. A back press or a tap
    // outside calls onDismiss, the same callback as the Return button.
    Dialog(onDismissRequest = onDismiss) {
        // Clip comes before background so the panel colour stays inside the rounded corners. The
        // border reuses the same 24dp shape so the outline follows that curve.
        Column(
            modifier = Modifier
                .width(420.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(BgPanel)
                .border(1.dp, BorderSubtle, RoundedCornerShape(24.dp))
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Eyebrow label ─────────────────────────────────────────────────
            Text(
                text = "SCREENZA",
                color = Accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp
            )

            Spacer(Modifier.height(6.dp))

            // ── Title ─────────────────────────────────────────────────────────
            Text(
                text = "Admin PIN",
                color = TextPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(12.dp))

            // ── Description / lockout message ─────────────────────────────────
            Text(
                text = if (isLockedOut) {
                    "Too many attempts. Try again in ${lockoutRemainingSeconds}s."
                } else {
                    "Enter your 4-digit PIN to unlock maintenance mode."
                },
                modifier = Modifier.padding(horizontal = 8.dp),
                color = if (isLockedOut) StatusAmber else TextSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(24.dp))

            // ── PIN dots ──────────────────────────────────────────────────────
            PinDots(
                filledCount = enteredPin.length,
                isLockedOut = isLockedOut
            )

            Spacer(Modifier.height(8.dp))

            // ── Remaining attempts warning ────────────────────────────────────
            if (attemptsRemaining < Constants.ADMIN_PIN_MAX_ATTEMPTS && !isLockedOut) {
                // Shown only after at least one failure, when attemptsRemaining is below
                // Constants.ADMIN_PIN_MAX_ATTEMPTS, and hidden during lockout. With 3 left it
                // reads "3 attempts remaining" in amber. With 1 left it reads "1 attempt
                // remaining" in red.
                Text(
                    text = "$attemptsRemaining attempt${if (attemptsRemaining != 1) "s" else ""} remaining",
                    color = if (attemptsRemaining <= 1) StatusRed else StatusAmber,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            } else {
                // Holds 16dp where the warning line would be, so the keypad moves less when the
                // warning appears.
                Spacer(Modifier.height(16.dp))
            }

            // Below, pinComplete tests for exactly four characters, so a pin shorter or longer
            // than 4 leaves the submit key disabled.
            Spacer(Modifier.height(16.dp))

            // ── Numeric keypad ────────────────────────────────────────────────
            Keypad(
                enabled = !isLockedOut,
                pinComplete = enteredPin.length == 4,
                onDigitPressed = onDigitPressed,
                onBackspace = onBackspace,
                onSubmit = onSubmit
            )

            Spacer(Modifier.height(20.dp))

            // ── Dismiss button ────────────────────────────────────────────────
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Uses the same onDismiss as a back press, so the caller cannot tell which one
                // closed the dialog.
                Text("Return to Slideshow", fontWeight = FontWeight.Medium)
            }
        }
    }
}

// ── PIN Dots ──────────────────────────────────────────────────────────────────
// 4 circular dots that fill as the user types.  Filled = Accent, empty = DotEmpty.
// When locked out, all dots turn red to signal the lockout state visually.

@Composable
private fun PinDots(
    filledCount: Int,
    isLockedOut: Boolean
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Always four dots, whatever the length. Because index < filledCount fills from the left,
        // two typed digits fill dots 0 and 1, and a count above 4 fills all four.
        repeat(4) { index ->
            val filled = index < filledCount
            // Each dot has its own animated colour state, which fades to the new target over 200ms
            // when the pin length or lockout changes. The label only names the animation for
            // tooling.
            val dotColor by animateColorAsState(
                targetValue = when {
                    // Lockout is checked first, so it overrides the filled state. All four dots
                    // turn translucent red even when digits are present.
                    isLockedOut -> StatusRed.copy(alpha = 0.4f)
                    filled -> Accent
                    else -> DotEmpty
                },
                animationSpec = tween(200),
                label = "dot$index"
            )
            // The border follows the same priority order as the fill, at a lower alpha, so the
            // ring stays a little dimmer than the dot.
            val borderColor by animateColorAsState(
                targetValue = when {
                    isLockedOut -> StatusRed.copy(alpha = 0.3f)
                    filled -> Accent.copy(alpha = 0.5f)
                    else -> BorderSubtle
                },
                animationSpec = tween(200),
                label = "dotBorder$index"
            )

            // Clipping to CircleShape before background makes the fill round. The 1.5dp border is
            // drawn on the same circle.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(dotColor)
                    .border(1.5.dp, borderColor, CircleShape)
            )
        }
    }
}

// ── Keypad ────────────────────────────────────────────────────────────────────
// 3-row numeric grid (1-9) + bottom row with backspace / 0 / submit.
// All buttons are 80 dp squares.

@Composable
private fun Keypad(
    enabled: Boolean,
    pinComplete: Boolean,
    onDigitPressed: (Int) -> Unit,
    onBackspace: () -> Unit,
    onSubmit: () -> Unit
) {
    // One size is shared by all twelve keys so the columns line up. Each row is 3 × 80 + 2 × 8 =
    // 256dp wide inside the 420dp panel.
    val buttonSize = 80.dp

    // Rows sit 8dp apart, matching the gap between keys, so the grid has even spacing both ways.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Rows 1–3: digits 1-9
        listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9)).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each key's lambda captures its own number, so pressing 7 calls
                // onDigitPressed(7). Whether the digit is stored is left to the caller.
                row.forEach { number ->
                    Button(
                        onClick = { onDigitPressed(number) },
                        modifier = Modifier.size(buttonSize),
                        enabled = enabled,
                        shape = ButtonDefaults.shape(
                            shape = RoundedCornerShape(14.dp)
                        )
                    ) {
                        Text(
                            text = number.toString(),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }

        // Bottom row: backspace ← | 0 | submit ✓
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Backspace
            OutlinedButton(
                onClick = onBackspace,
                modifier = Modifier.size(buttonSize),
                enabled = enabled
            ) {
                // Backspace is enabled whenever the dialog is not locked out, even with an empty
                // pin, so the caller's onBackspace must handle an empty string.
                Text(
                    text = "⌫",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Zero
            Button(
                onClick = { onDigitPressed(0) },
                modifier = Modifier.size(buttonSize),
                enabled = enabled,
                shape = ButtonDefaults.shape(
                    shape = RoundedCornerShape(14.dp)
                )
            ) {
                // Zero goes in the middle of the bottom row, below 8, with the same 14dp shape as
                // the other digit keys.
                Text(
                    text = "0",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Submit / verify — disabled until 4 digits entered
            Button(
                onClick = onSubmit,
                modifier = Modifier.size(buttonSize),
                enabled = enabled && pinComplete,
                shape = ButtonDefaults.shape(
                    shape = RoundedCornerShape(14.dp)
                )
            ) {
                // Submit needs both no lockout and exactly four digits. With three digits typed,
                // or during a countdown, it stays disabled and onSubmit cannot fire.
                Text(
                    text = "✓",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
