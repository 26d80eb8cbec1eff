/*
 * Defines a fixed dark Material 3 color scheme from six named colors and applies it, with default
 * typography, to whatever content TelnotoTheme wraps.
 */
package za.co.telnoto.photos.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Ink = Color(0xFF171A1C)
private val InkRaise = Color(0xFF212629)
private val Bone = Color(0xFFE8E4DC)
private val BoneDim = Color(0xFF9AA0A2)
private val Vygie = Color(0xFFC2407A)
private val Alarm = Color(0xFFC9503F)

/**
 * Only a dark scheme is built, so the look ignores the system light or dark setting; primary and
 * secondary share one accent, and unset roles keep darkColorScheme defaults.
 */
private val scheme: ColorScheme = darkColorScheme(
    primary = Vygie,
    onPrimary = Color.White,
    secondary = Vygie,
    background = Ink,
    onBackground = Bone,
    surface = InkRaise,
    onSurface = Bone,
    surfaceVariant = InkRaise,
    onSurfaceVariant = BoneDim,
    error = Alarm,
    outline = Color(0xFF333A3E),
)

@Composable
fun TelnotoTheme(content: @Composable () -> Unit) {
    // Typography() with no arguments supplies Material 3's default text styles.
    MaterialTheme(colorScheme = scheme, typography = Typography(), content = content)
}
