/*
 * Shows a full-screen back-camera preview with a guide frame and a stable-frame counter while
 * OcrAnalyzer examines frames for the given document type. Camera frames and recognizer callbacks
 * share one single-thread executor, handed to the analyzer through SafeOcrCallbackExecutor.
 * Detections and progress are posted to the main executor, where progress becomes Compose state
 * that colours the frame and counter. The camera is bound once the provider future completes, and
 * leaving composition passes the executors, analyzer, future and recognizer to
 * OcrCaptureDisposeResult.
 */
package co.almeza.nfc.ui.ocr

import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import co.almeza.nfc.model.DocumentType
import co.almeza.nfc.ocr.OcrCapture
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.Executors

@Composable
internal fun OcrCaptureScreen(documentType: DocumentType, onDetected: (OcrCapture) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer is created once and keeps this delegate, so it always calls the newest
    // onDetected the caller passed rather than the one from the first composition.
    val currentOnDetected by rememberUpdatedState(onDetected)
    // Written only from tasks posted to the main executor, so it changes on the same thread that
    // recomposes.
    var progress by remember { mutableStateOf(OcrProgress()) }

    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }
    val previewView = remember {
        // COMPATIBLE mode makes the preview draw into a TextureView, which AndroidView can place
        // and clip like any other view.
        PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
    }
    // Remembered so recomposition neither requests a new provider future nor adds a second
    // listener.
    val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }
    val recognizer = remember { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    // Analysis and recognizer callbacks share one background thread; shutting it down on dispose
    // also stops the callbacks. The analyzer never blocks on its callbacks, so this cannot deadlock.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    val callbackExecutor = remember { SafeOcrCallbackExecutor(cameraExecutor) }
    val analyzer = remember {
        // remember has no key, so the analyzer keeps the documentType it was built with while the
        // screen stays composed. Both callbacks hop to the main thread; a capture that arrives
        // after the executor has shut down is dropped there, so onDetected never fires after
        // disposal.
        OcrAnalyzer(
            documentType,
            callbackExecutor,
            onDetected = { capture ->
                mainExecutor.execute { if (!cameraExecutor.isShutdown) currentOnDetected(capture) }
            },
            onProgress = { p -> mainExecutor.execute { progress = p } },
            recognizer = recognizer,
        )
    }

    // Runs once when the screen enters composition; the returned result handles teardown when it
    // leaves.
    DisposableEffect(Unit) {
        cameraProviderFuture.addListener({
            // Disposal shuts the executor down on the main thread, so this check cannot race it.
            if (cameraExecutor.isShutdown) return@addListener
            // A failed future or a failed bind is only logged, which leaves a black preview while
            // the cancel button still works.
            runCatching {
                val provider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so
                // recognition works on the newest frame instead of a growing backlog.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(cameraExecutor, analyzer) }
                // The provider is shared across the process, so anything bound earlier is removed
                // and only this screen's preview and analysis stay bound.
                provider.unbindAll()
                // Tied to the lifecycle owner, so the camera pauses and resumes with it.
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }.onFailure { Log.e("AlmezaOcr", "Failed to bind camera for OCR", it) }
        }, mainExecutor)
        OcrCaptureDisposeResult(callbackExecutor, analyzer, this, cameraExecutor, cameraProviderFuture, recognizer)
    }

    // A seen MRZ candidate wins over merely visible text; a frame that has text but no candidate
    // gets the subtle colour.
    val frameColor = when {
        progress.mrzCandidateSeen -> OcrColors.accent
        progress.textVisible -> OcrColors.subtle
        else -> OcrColors.muted
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        // The analyzer is given no size from this box, so it only guides how the user holds the
        // document.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.9f)
                .aspectRatio(1.42f)
                .border(3.dp, frameColor, RoundedCornerShape(12.dp)),
        )
        IconButton(onClick = onCancel, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            Icon(Icons.Default.Close, contentDescription = "Cancel", tint = Color.White)
        }
        // Reads as stable frames over the target, for example 2/5, and turns the accent colour
        // once an MRZ candidate is seen.
        Text(
            text = "${progress.stableFrames}/${progress.targetStableFrames}",
            color = if (progress.mrzCandidateSeen) OcrColors.accent else OcrColors.muted,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(24.dp)
                .background(OcrColors.surface, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}
