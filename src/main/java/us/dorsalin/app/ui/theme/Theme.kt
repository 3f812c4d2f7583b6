/*
 * Builds one fixed dark Material 3 color scheme from five named colors and applies it, so
 * composables inside BarberShopTheme read these colors through MaterialTheme.
 */
package us.dorsalin.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Gold = Color(0xFFC9A227)
val Ink = Color(0xFF111111)
val Panel = Color(0xFF1C1C1C)
val Cream = Color(0xFFF4EFE6)
val Danger = Color(0xFFD96B6B)

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val Scheme = darkColorScheme(
    primary = Gold,
    onPrimary = Ink,
    secondary = Gold,
    onSecondary = Ink,
    background = Ink,
    onBackground = Cream,
    surface = Panel,
    onSurface = Cream,
    error = Danger
)

@Composable
fun BarberShopTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}
