/*
 * Wraps an ExecutorService as an Executor that drops commands once released and logs, instead of
 * throwing, rejections after the delegate shuts down.
 */
package co.almeza.nfc.ui.ocr

import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

internal class SafeOcrCallbackExecutor(
  private val delegate: ExecutorService,
) : Executor {
  @Volatile
  private var released = false

  fun release() {
    released = true
  }

  override fun execute(command: Runnable) {
    if (released) return
    try {
      delegate.execute {
        // Checked again on the worker thread, since release can come after submission but before
        // the task runs.
        if (!released) command.run()
      }
    } catch (_: RejectedExecutionException) {
      Log.d("AlmezaOcr", "Ignoring OCR callback after executor shutdown")
    }
  }
}
