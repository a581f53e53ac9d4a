// Stand-in for androidx.tv:tv-material, which the registry does not serve: the members the app
// calls, handing on to androidx.compose.material3. Buttons rest on the scheme's surface with
// onSurface content, and, as the remote's focus is a TV's only pointer, a focused one turns
// surfaceVariant with a primary border; a disabled one fades, its content onSurfaceVariant.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Material3's ColorScheme is used here, whereas tv-material has its own ColorScheme class, which
 * also carries border colours.
 */
typealias ColorScheme = androidx.compose.material3.ColorScheme
typealias Typography = androidx.compose.material3.Typography

fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    secondary: Color,
    tertiary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariant: Color,
    error: Color,
    onError: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    secondary = secondary,
    tertiary = tertiary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant,
    error = error,
    onError = onError,
)

@Composable
fun MaterialTheme(
    colorScheme: ColorScheme,
    typography: Typography,
    content: @Composable () -> Unit,
) = androidx.compose.material3.MaterialTheme(
    colorScheme = colorScheme,
    typography = typography,
    content = content,
)

/**
 * Content gets no BoxScope, unlike tv-material's Surface.
 */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    content: @Composable () -> Unit,
) = androidx.compose.material3.Surface(modifier = modifier, shape = shape, content = content)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = fontFamily,
    letterSpacing = letterSpacing,
    textAlign = textAlign,
    overflow = overflow,
    maxLines = maxLines,
)

/**
 * Holds one shape for every state, whereas tv-material's ButtonDefaults.shape takes separate
 * focused, pressed and disabled shapes.
 */
class ButtonShape(val shape: Shape)

object ButtonDefaults {
    fun shape(shape: Shape): ButtonShape = ButtonShape(shape)
}

/**
 * Focus changes only the colours and the border here; tv-material's Button also scales up and can
 * glow when focused.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ButtonShape = ButtonShape(androidx.compose.material3.ButtonDefaults.shape),
    content: @Composable RowScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val scheme = androidx.compose.material3.MaterialTheme.colorScheme
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape.shape,
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = if (focused) scheme.surfaceVariant else scheme.surface,
            contentColor = scheme.onSurface,
            disabledContainerColor = scheme.surface.copy(alpha = 0.5f),
            disabledContentColor = scheme.onSurfaceVariant,
        ),
        border = if (focused) BorderStroke(2.dp, scheme.primary) else null,
        interactionSource = interactionSource,
        content = content,
    )
}

/**
 * As with Button here, focus brings no scale-up, unlike tv-material's OutlinedButton.
 */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val scheme = androidx.compose.material3.MaterialTheme.colorScheme
    androidx.compose.material3.OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
            containerColor = if (focused) scheme.surfaceVariant else Color.Transparent,
            contentColor = scheme.onSurface,
            disabledContentColor = scheme.onSurfaceVariant,
        ),
        border = when {
            focused -> BorderStroke(2.dp, scheme.primary)
            enabled -> BorderStroke(1.dp, scheme.onSurfaceVariant)
            else -> BorderStroke(1.dp, scheme.onSurfaceVariant.copy(alpha = 0.3f))
        },
        interactionSource = interactionSource,
        content = content,
    )
}
