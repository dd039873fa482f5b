/*
 * Immutable OCR progress snapshot; targetStableFrames defaults to 3.
 */
package co.almeza.nfc.ui.ocr

data class OcrProgress(
  val textVisible: Boolean = false,
  val mrzCandidateSeen: Boolean = false,
  val stableFrames: Int = 0,
  val targetStableFrames: Int = 3,
)
