/*
 * Releases the OCR pipeline's resources when the Compose effect that created it leaves
 * composition. dispose marks the callback executor released and calls the analyzer's release, then
 * unbinds the camera and closes the text recognizer, and shuts down the camera executor last.
 * Unbinding and closing failures are only logged, so later steps still run.
 */
package co.almeza.nfc.ui.ocr

import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.ExecutorService

internal class OcrCaptureDisposeResult(
  private val callbackExecutor: SafeOcrCallbackExecutor,
  private val analyzer: OcrAnalyzer,
  private val scope: DisposableEffectScope,
  private val cameraExecutor: ExecutorService,
  private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
  private val recognizer: TextRecognizer,
) : DisposableEffectResult {
  override fun dispose() {
    callbackExecutor.release()
    analyzer.release()
    runCatching {
      // Only reads the future once it is complete, so get() returns or throws at once instead of
      // blocking the disposing thread.
      if (cameraProviderFuture.isDone) {
        val provider = cameraProviderFuture.get()
        provider.unbindAll()
      }
    }.onFailure { Log.w("AlmezaOcr", "Failed to unbind camera on OCR dispose", it) }
    runCatching { recognizer.close() }
      .onFailure { Log.w("AlmezaOcr", "Failed to close recognizer on OCR dispose", it) }
    // Commands submitted after this are rejected, which SafeOcrCallbackExecutor catches and logs.
    cameraExecutor.shutdown()
  }
}
