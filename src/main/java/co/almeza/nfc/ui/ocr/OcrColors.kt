/*
 * Fixed ARGB palette for the OCR screens, held on a singleton object.
 */
package co.almeza.nfc.ui.ocr

import androidx.compose.ui.graphics.Color

object OcrColors {
  val accent: Color = Color(0xFF11E5C5)
  val accentPressed: Color = Color(0xFF0FCBAE)
  /**
   * accent's RGB at alpha 0x1F, about 12% opacity; inkSoft below is ink at alpha 0xBF, about 75%.
   */
  val accentSoft: Color = Color(0x1F11E5C5)
  val ink: Color = Color(0xFF3C3C40)
  val inkSoft: Color = Color(0xBF3C3C40)
  val muted: Color = Color(0xFF777779)
  val subtle: Color = Color(0xFFB6B6B7)
  val hairline: Color = Color(0xFFE5E5E7)

  val brandDeepBlue: Color = Color(0xFF192441)

  val background: Color = Color(0xFFFFFFFF)
  val surface: Color = Color(0xFFF6F7F9)

  val danger: Color = Color(0xFFE55A5A)
  val warning: Color = Color(0xFFF5A623)
  val success: Color = Color(0xFF34C759)
}
