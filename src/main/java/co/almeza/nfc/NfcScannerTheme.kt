/*
 * Groups theme values for the scanner: an optional drawable resource for a logo, Compose colors
 * and a font family. Every field has a default, so callers override only what they need.
 */
package co.almeza.nfc

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

data class NfcScannerTheme(
    @DrawableRes val logo: Int? = null,
    val primaryColor: Color = Color(0xFF0055FF),
    val accentColor: Color = Color(0xFFFF9900),
    val onPrimaryColor: Color = Color.White,
    val backgroundColor: Color = Color.White,
    val surfaceColor: Color = Color(0xFFF7F7F8),
    val onSurfaceColor: Color = Color(0xFF111111),
    val errorColor: Color = Color(0xFFE5484D),
    val fontFamily: FontFamily = FontFamily.Default,
)
