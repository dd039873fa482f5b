/*
 * Builds a Material 3 theme from an app-level NfcScannerTheme and exposes that theme object
 * through a composition local. The composable picks a dark or light color scheme. In the dark one,
 * background and surface are darkened and onSurface is lightened from the configured colors. It
 * sets five type styles on the theme's font family, then wraps MaterialTheme in a provider of
 * LocalNfcScannerTheme so descendants can read both.
 */
package co.almeza.nfc.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import co.almeza.nfc.NfcScannerTheme

/**
 * Static local: a new value recomposes the whole provided subtree rather than tracking readers,
 * and reading it outside NfcScannerTheme throws.
 */
val LocalNfcScannerTheme = staticCompositionLocalOf<NfcScannerTheme> {
  error("NfcScannerTheme not provided")
}

@Composable
fun NfcScannerTheme(
  theme: NfcScannerTheme,
  forceLight: Boolean = false,
  content: @Composable () -> Unit,
) {
  // forceLight always renders the light color scheme, regardless of the system dark mode setting.
  val darkTheme = !forceLight && isSystemInDarkTheme()
  // Roles not passed here keep the defaults of darkColorScheme or lightColorScheme.
  val colorScheme = if (darkTheme) {
    darkColorScheme(
      primary = theme.primaryColor,
      onPrimary = theme.onPrimaryColor,
      secondary = theme.accentColor,
      background = theme.backgroundColor.darken(),
      surface = theme.surfaceColor.darken(),
      onSurface = theme.onSurfaceColor.lighten(),
      error = theme.errorColor,
    )
  } else {
    lightColorScheme(
      primary = theme.primaryColor,
      onPrimary = theme.onPrimaryColor,
      secondary = theme.accentColor,
      background = theme.backgroundColor,
      surface = theme.surfaceColor,
      onSurface = theme.onSurfaceColor,
      error = theme.errorColor,
    )
  }

  val fontFamily = theme.fontFamily
  // Styles not listed keep Material defaults and do not use the theme's font family.
  val typography = Typography(
    titleLarge = TextStyle(fontFamily = fontFamily, fontSize = 22.sp),
    titleMedium = TextStyle(fontFamily = fontFamily, fontSize = 18.sp),
    bodyLarge = TextStyle(fontFamily = fontFamily, fontSize = 16.sp),
    bodyMedium = TextStyle(fontFamily = fontFamily, fontSize = 14.sp),
    labelLarge = TextStyle(fontFamily = fontFamily, fontSize = 14.sp),
  )

  CompositionLocalProvider(LocalNfcScannerTheme provides theme) {
    MaterialTheme(
      colorScheme = colorScheme,
      typography = typography,
      content = content,
    )
  }
}

/**
 * Scales each RGB channel and keeps alpha; with 0.85, a channel of 1.0 becomes 0.85 and 0.5
 * becomes 0.425.
 */
private fun Color.darken(factor: Float = 0.85f): Color = copy(
  red = red * factor,
  green = green * factor,
  blue = blue * factor,
)

/**
 * Scales RGB and clamps at 1, keeping alpha; with 1.4, 0.5 becomes 0.7 while 0.8 would be 1.12 and
 * is clamped to 1. Black stays black.
 */
private fun Color.lighten(factor: Float = 1.4f): Color = Color(
  red = (red * factor).coerceAtMost(1f),
  green = (green * factor).coerceAtMost(1f),
  blue = (blue * factor).coerceAtMost(1f),
  alpha = alpha,
)
