/*
 * Wraps content in the TV Material theme, using one fixed dark colour scheme and the Typography
 * from Type.kt. There is no light variant and no switch on system settings.
 */
package ai.syverex.screenzav2.ui.theme

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * Roles not passed here, such as onSecondary or onTertiary, keep darkColorScheme's defaults.
 */
private val ScreenzaDarkColorScheme = darkColorScheme(
    primary = ScreenzaPrimary,
    onPrimary = ScreenzaOnPrimary,
    secondary = ScreenzaSecondary,
    tertiary = ScreenzaTertiary,
    background = ScreenzaBackground,
    onBackground = ScreenzaOnBackground,
    surface = ScreenzaSurface,
    onSurface = ScreenzaOnSurface,
    surfaceVariant = ScreenzaSurfaceVariant,
    onSurfaceVariant = ScreenzaOnSurfaceVariant,
    error = ScreenzaError,
    onError = ScreenzaOnError,
)

@Composable
fun ScreenzaV2Theme(
    content: @Composable () -> Unit,
) {
    // Child composables read these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(
        colorScheme = ScreenzaDarkColorScheme,
        typography = Typography,
        content = content,
    )
}
