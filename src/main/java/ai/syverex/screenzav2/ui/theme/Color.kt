/*
 * Fixed colour values for the app's look. Theme.kt maps most of them onto Material colour roles.
 * The rest are extra named values for screens to use directly.
 */
package ai.syverex.screenzav2.ui.theme

import androidx.compose.ui.graphics.Color

val ScreenzaPrimary = Color(0xFF00D4AA)      // Teal
val ScreenzaSecondary = Color(0xFF1A2744)     // Navy
val ScreenzaTertiary = Color(0xFF33DFBE)

val ScreenzaBackground = Color(0xFF141924)
val ScreenzaSurface = Color(0xFF232B3A)
val ScreenzaSurfaceVariant = Color(0xFF353E50)

val ScreenzaOnPrimary = Color(0xFF111B30)
val ScreenzaOnBackground = Color(0xFFF8F9FC)
val ScreenzaOnSurface = Color(0xFFF8F9FC)
val ScreenzaOnSurfaceVariant = Color(0xFF9BA3B5)

val ScreenzaError = Color(0xFFE5484D)
val ScreenzaOnError = Color(0xFFFFFFFF)

/**
 * Success and warning have no slot in the scheme built in Theme.kt, so screens must reference them
 * directly.
 */
val ScreenzaSuccess = Color(0xFF00C48C)
val ScreenzaWarning = Color(0xFFF5A623)

// Additional named colors
val ScreenzaNavy = Color(0xFF1A2744)
/**
 * NavyDark holds the same value as ScreenzaOnPrimary, and Teal the same as ScreenzaPrimary. These
 * are separate constants, so changing one does not change its twin.
 */
val ScreenzaNavyDark = Color(0xFF111B30)
val ScreenzaTeal = Color(0xFF00D4AA)
val ScreenzaTextTertiary = Color(0xFF6E7890)
val ScreenzaGray600 = Color(0xFF4A5468)
