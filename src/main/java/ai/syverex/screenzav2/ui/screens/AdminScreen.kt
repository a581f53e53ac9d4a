/*
 * Draws a two-column admin screen for a TV device and holds no state of its own beyond animation
 * and scroll state. On the left are the brand, a countdown badge, screen, server and version
 * details, and a return button. On the right are maintenance actions, the kiosk status list, setup
 * actions that depend on status, and a re-apply button. The caller supplies the data: a
 * KioskStatus snapshot, the remaining seconds and plain strings. Every button only calls a lambda
 * from the caller, so the caller must recompose with fresh values when the timer or status
 * changes.
 */
package ai.syverex.screenzav2.ui.screens

import ai.syverex.screenzav2.util.KioskStatus
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text

// -----------------------------------------------------------------------------
// Palette
// -----------------------------------------------------------------------------
private val BgDeep       = Color(0xFF111B30)
private val BgPanel      = Color(0xFF141924)
private val BgCard       = Color(0xFF232B3A)
private val BgElevated   = Color(0xFF353E50)
private val Accent       = Color(0xFF00D4AA)
private val TextPrimary  = Color(0xFFF8F9FC)
private val TextSecondary = Color(0xFF9BA3B5)
private val TextDim      = Color(0xFF6E7890)
/**
 * These status colours drive both the timer thresholds in TimerBadge and the active or inactive
 * dots in StatusIndicator.
 */
private val StatusGreen  = Color(0xFF00C48C)
private val StatusAmber  = Color(0xFFF5A623)
private val StatusRed    = Color(0xFFE5484D)
private val BorderSubtle = Color(0xFF353E50)

/**
 * Entry point of the screen; it only lays out the two panels and passes each parameter through
 * unchanged to the panel that uses it.
 */
@Composable
fun AdminScreen(
    screenId: String?,
    serverUrl: String?,
    versionName: String,
    remainingSeconds: Int,
    kioskStatus: KioskStatus,
    deviceOwnerProvisionCommand: String,
    onOpenWifiSettings: () -> Unit,
    onOpenDeviceSettings: () -> Unit,
    onEnableDeviceAdmin: () -> Unit,
    onOpenHomeSettings: () -> Unit,
    onRequestOverlayPermission: () -> Unit,
    onRequestBatteryOptimizationExemption: () -> Unit,
    onReapplyKioskProtection: () -> Unit,
    onReturnToPlayer: () -> Unit,
) {
    // The root Box paints the deep background across the whole screen, behind the panels and
    // behind the 32dp outer padding of the Row.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDeep),
    ) {
        // The left panel has a fixed 380dp width and the right panel takes the rest through
        // weight(1f); for example, a 960dp-wide screen leaves 960 - 64 padding - 380 - 24 gap =
        // 492dp for the right panel.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // -- Left: Branded info panel --
            LeftPanel(
                screenId = screenId,
                serverUrl = serverUrl,
                versionName = versionName,
                remainingSeconds = remainingSeconds,
                kioskStatus = kioskStatus,
                onReturnToPlayer = onReturnToPlayer,
                modifier = Modifier.fillMaxHeight().width(380.dp),
            )

            // -- Right: Actions + status --
            RightPanel(
                status = kioskStatus,
                deviceOwnerProvisionCommand = deviceOwnerProvisionCommand,
                onOpenWifiSettings = onOpenWifiSettings,
                onOpenDeviceSettings = onOpenDeviceSettings,
                onEnableDeviceAdmin = onEnableDeviceAdmin,
                onOpenHomeSettings = onOpenHomeSettings,
                onRequestOverlayPermission = onRequestOverlayPermission,
                onRequestBatteryOptimizationExemption = onRequestBatteryOptimizationExemption,
                onReapplyKioskProtection = onReapplyKioskProtection,
                modifier = Modifier.fillMaxHeight().weight(1f),
            )
        }
    }
}

// -----------------------------------------------------------------------------
// Left panel -- branding, timer, and metadata
// -----------------------------------------------------------------------------
@Composable
private fun LeftPanel(
    screenId: String?,
    serverUrl: String?,
    versionName: String,
    remainingSeconds: Int,
    kioskStatus: KioskStatus,
    onReturnToPlayer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween works only because the caller gives this panel fillMaxHeight, which pushes the
    // return button to the bottom edge. Clip comes before background so the corners are rounded,
    // and padding comes after background so the panel colour shows under the padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(BgPanel)
            .padding(28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // Groups brand, timer and metadata into one child so SpaceBetween treats them as a single
        // top block.
        Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
            // Brand
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "SCREENZA",
                    color = Accent,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 5.sp,
                )
                Text(
                    text = "Admin access",
                    color = TextPrimary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Timer
            TimerBadge(remainingSeconds = remainingSeconds, status = kioskStatus)

            // Metadata
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Null values get readable fallbacks, and the server URL is held to one line with
                // an ellipsis so a long address does not push the layout down.
                MetaRow(label = "Screen", value = screenId ?: "Not registered")
                MetaRow(label = "Server", value = serverUrl ?: "Default", maxLines = 1)
                MetaRow(label = "Version", value = versionName)
            }
        }

        // Return button
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The 12dp spacedBy also applies between this Spacer and the button, so the gap above
            // the button is 8 + 12 = 20dp.
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = onReturnToPlayer,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = "Return to player",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Shows the remaining time as m:ss and tints it by urgency; the thresholds are read on every
 * recomposition, so the caller decides how often this updates.
 */
@Composable
private fun TimerBadge(remainingSeconds: Int, status: KioskStatus) {
    // Integer division and remainder split the total, so 125 seconds becomes 2 and 5, which
    // "%d:%02d" formats as "2:05".
    val minutes = remainingSeconds / 60
    val seconds = remainingSeconds % 60
    val timerText = "%d:%02d".format(minutes, seconds)

    // The when branches are checked in order, so exactly 30 hits the red branch first: up to 30 is
    // red, 31 to 60 is amber, and anything higher is the accent colour. The 600ms tween fades the
    // change rather than snapping when a threshold is crossed.
    val bgColor = animateColorAsState(
        targetValue = when {
            remainingSeconds <= 30 -> StatusRed.copy(alpha = 0.15f)
            remainingSeconds <= 60 -> StatusAmber.copy(alpha = 0.12f)
            else -> Accent.copy(alpha = 0.10f)
        },
        animationSpec = tween(600),
        label = "timerBg",
    )
    // Uses the same thresholds as the background so the text and its tint change together; the
    // distinct labels keep the two animations apart in tooling.
    val textColor = animateColorAsState(
        targetValue = when {
            remainingSeconds <= 30 -> StatusRed
            remainingSeconds <= 60 -> StatusAmber
            else -> Accent
        },
        animationSpec = tween(600),
        label = "timerText",
    )

    // The animated value is read here, so each frame of the fade recomposes only with the
    // interpolated colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(bgColor.value)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = timerText,
            color = textColor.value,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        // The caption depends on isFullyManagedKiosk, so the same countdown means something
        // different in each mode.
        Text(
            text = if (status.isFullyManagedKiosk) "until kiosk re-engages" else "until session ends",
            color = TextSecondary,
            fontSize = 13.sp,
        )
    }
}

// -----------------------------------------------------------------------------
// Right panel -- actions and status
// -----------------------------------------------------------------------------
@Composable
private fun RightPanel(
    status: KioskStatus,
    deviceOwnerProvisionCommand: String,
    onOpenWifiSettings: () -> Unit,
    onOpenDeviceSettings: () -> Unit,
    onEnableDeviceAdmin: () -> Unit,
    onOpenHomeSettings: () -> Unit,
    onRequestOverlayPermission: () -> Unit,
    onRequestBatteryOptimizationExemption: () -> Unit,
    onReapplyKioskProtection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // verticalScroll sits after clip and background but before padding, so the rounded panel stays
    // fixed while the padded content scrolls inside it. The setup section can add up to five
    // entries, which may overflow the height.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(BgPanel)
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // -- Maintenance actions (always visible) --
        ActionSection(title = "Maintenance", subtitle = "Device connectivity and system access") {
            // The maintenance actions do not depend on status, so they stay reachable even on a
            // fully set-up device.
            ActionRow(
                label = "WiFi settings",
                description = "Connect to a wireless network",
                onClick = onOpenWifiSettings,
            )
            ActionRow(
                label = "Device settings",
                description = "Full Android system settings",
                onClick = onOpenDeviceSettings,
            )
        }

        // -- Kiosk status --
        StatusSection(status = status)

        // -- Setup actions (only shown when needed) --
        val needsSetup = !status.isDeviceAdminActive || !status.isDefaultHomeApp ||
            !status.canDrawOverlays || !status.ignoresBatteryOptimizations ||
            !status.isDeviceOwner

        // needsSetup is true if any of five flags is false. isLockTaskPermitted is not among them,
        // so lock task shows only in the status list. If isDeviceOwner is the only false flag, the
        // section holds just the provisioning hint.
        if (needsSetup) {
            ActionSection(title = "Kiosk setup", subtitle = "Complete these steps for full kiosk protection") {
                // Each setup entry appears only while its own flag is false and disappears on the
                // next recomposition after the caller reports it done; amber accents set these
                // apart from the maintenance rows.
                if (!status.isDeviceAdminActive) {
                    ActionRow(
                        label = "Enable device admin",
                        description = "Required for kiosk policies",
                        accentColor = StatusAmber,
                        onClick = onEnableDeviceAdmin,
                    )
                }

                if (!status.isDefaultHomeApp) {
                    ActionRow(
                        label = "Set as home app",
                        description = "Makes Screenza the default launcher",
                        accentColor = StatusAmber,
                        onClick = onOpenHomeSettings,
                    )
                }

                if (!status.canDrawOverlays) {
                    ActionRow(
                        label = "Overlay permission",
                        description = "Fallback guard when app loses focus",
                        accentColor = StatusAmber,
                        onClick = onRequestOverlayPermission,
                    )
                }

                if (!status.ignoresBatteryOptimizations) {
                    ActionRow(
                        label = "Battery exemption",
                        description = "Prevents system from killing the player",
                        accentColor = StatusAmber,
                        onClick = onRequestBatteryOptimizationExemption,
                    )
                }

                // Device owner has no button here; the screen only shows the caller-supplied
                // command text for setting it up.
                if (!status.isDeviceOwner) {
                    ProvisioningHint(command = deviceOwnerProvisionCommand)
                }
            }
        }

        // -- Re-apply --
        OutlinedButton(
            onClick = onReapplyKioskProtection,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The re-apply button is shown whatever the status, including when no setup is needed.
            Text(
                text = "Re-apply protection",
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Lays out a titled group whose content goes into one bordered card.
 */
@Composable
private fun ActionSection(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    // The title block sits 14dp above the card, and the title and subtitle sit 2dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = title,
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = subtitle,
                color = TextSecondary,
                fontSize = 14.sp,
            )
        }
        // Clip and border use the same 16dp shape, so the border follows the rounded corners. A
        // spacing of zero stacks the rows flush so they read as one list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, BorderSubtle, RoundedCornerShape(16.dp))
                .background(BgCard),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // The content lambda runs inside this Column, so each ActionRow or ProvisioningHint it
            // emits becomes a full-width row of the card.
            content()
        }
    }
}

/**
 * A full-width button row with a label and description; the label colour defaults to Accent and
 * setup rows pass amber.
 */
@Composable
private fun ActionRow(
    label: String,
    description: String,
    accentColor: Color = Accent,
    onClick: () -> Unit,
) {
    // The button shape has square corners so stacked rows join without gaps; the rounding at the
    // card edges comes from the card's own clip.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = ButtonDefaults.shape(RoundedCornerShape(0.dp)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width left over after the glyph, which keeps
            // the glyph pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    color = accentColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = description,
                    color = TextSecondary,
                    fontSize = 13.sp,
                )
            }
            // The dim glyph at the trailing edge is the same on every row and does not depend on
            // accentColor.
            Text(
                text = "\u203A",
                color = TextDim,
                fontSize = 22.sp,
            )
        }
    }
}

/**
 * Shows the summary line and one indicator per status flag; the summary text comes straight from
 * KioskStatus and turns green only when isFullyManagedKiosk is true.
 */
@Composable
private fun StatusSection(status: KioskStatus) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = "Kiosk status",
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = status.protectionSummary,
                color = if (status.isFullyManagedKiosk) StatusGreen else StatusAmber,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // This card, unlike the ActionSection card, pads its content itself because its rows are
        // plain Rows rather than buttons.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, BorderSubtle, RoundedCornerShape(16.dp))
                .background(BgCard)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Lists all six flags, including lock task and device owner, whether or not the setup
            // section is shown.
            StatusIndicator(label = "Device owner", active = status.isDeviceOwner)
            StatusIndicator(label = "Device admin", active = status.isDeviceAdminActive)
            StatusIndicator(label = "Lock task", active = status.isLockTaskPermitted)
            StatusIndicator(label = "Home app", active = status.isDefaultHomeApp)
            StatusIndicator(label = "Overlay guard", active = status.canDrawOverlays)
            StatusIndicator(label = "Battery exempt", active = status.ignoresBatteryOptimizations)
        }
    }
}

/**
 * Shows one flag as a label on the left with a word and a coloured dot on the right.
 */
@Composable
private fun StatusIndicator(label: String, active: Boolean) {
    // Only the dot colour animates, over 400ms; inactive uses red at 70% alpha so it is softer
    // than the timer's red.
    val dotColor = animateColorAsState(
        targetValue = if (active) StatusGreen else StatusRed.copy(alpha = 0.7f),
        animationSpec = tween(400),
        label = "dot",
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = TextSecondary,
            fontSize = 14.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The word and its colour switch at once, while the dot beside it fades, so for up to
            // 400ms they can disagree.
            Text(
                text = if (active) "Active" else "Inactive",
                color = if (active) StatusGreen.copy(alpha = 0.85f) else TextDim,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // An 8dp box clipped to a circle before the background, so the animated colour fills
            // only the circle.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(dotColor.value),
            )
        }
    }
}

/**
 * Drawn inside the setup card in place of a button; the 16dp padding roughly matches the inset
 * that the Button rows get.
 */
@Composable
private fun ProvisioningHint(command: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "Device owner provisioning required",
                color = TextSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // The command is limited to two monospace lines with an ellipsis, so a long command is
            // cut off on screen rather than shown in full.
            Text(
                text = command,
                color = TextDim,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The default maxLines of Int.MAX_VALUE means no limit, so only callers that pass a value, like
 * the server row, get truncation.
 */
@Composable
private fun MetaRow(label: String, value: String, maxLines: Int = Int.MAX_VALUE) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = TextDim,
            fontSize = 14.sp,
        )
        // The 12dp start padding keeps a gap between label and value when the value is long enough
        // to meet the label.
        Text(
            text = value,
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 12.dp),
        )
    }
}
