// Stand-in for the camera and the ML Kit text recognizer (a device, and an on-device model that
// no served package runs on the JVM): Robolectric shadows hand OcrCaptureScreen a camera provider
// that binds nothing, keep the analyzer the screen sets on its ImageAnalysis, and give it a text
// recognizer that answers the lines printed on the stand-in document the camera shows. It reads
// nothing else. A test shows a document and feeds frames of it to the screen's analyzer.
package co.almeza.nfc.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Tasks
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.Futures
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/** A document held in front of the camera: the text lines printed on it, top to bottom. */
class StandInDocument(val lines: List<String>)

object StandInCamera {
    @Volatile var shown: StandInDocument? = null
    @Volatile var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null

    /** Shows [document] (or nothing) to the camera for [frames] frames, each handed to the screen's analyzer. */
    fun show(document: StandInDocument?, frames: Int = 1) {
        shown = document
        val (executor, target) = checkNotNull(analyzer) { "no analyzer is set" }
        repeat(frames) { executor.execute { target.analyze(frame()) } }
    }

    /**
     * A recognizer that reads the lines of the document shown, one ML Kit line each. ML Kit's
     * own context is set up first, as the init provider in ML Kit's merged manifest does in an app.
     */
    fun recognizer(): TextRecognizer = run {
        MlKitContext.initializeIfNeeded(
            ApplicationProvider.getApplicationContext(),
            listOf(CommonComponentRegistrar(), VisionCommonRegistrar()),
        )
        Proxy.newProxyInstance(
        TextRecognizer::class.java.classLoader,
        arrayOf(TextRecognizer::class.java),
    ) { _, method, _ ->
        when (method.name) {
            "process" -> Tasks.forResult(read(shown?.lines.orEmpty()))
            "getDetectorType" -> 0
            else -> null
        }
    } as TextRecognizer
    }

    private fun read(lines: List<String>): Text {
        val mlLines = lines.mapIndexed { i, text ->
            val box = Rect(40, 100 + 60 * i, 40 + 20 * text.length, 140 + 60 * i)
            Text.Line(text, box, corners(box), "und", null, emptyList<Text.Element>(), 1f, 0f)
        }
        val box = Rect(40, 100, 1240, 100 + 60 * lines.size)
        val blocks = if (lines.isEmpty()) emptyList() else listOf(Text.TextBlock(lines.joinToString("\n"), box, corners(box), "und", null, mlLines))
        return Text(lines.joinToString("\n"), blocks)
    }

    private fun corners(r: Rect) = listOf(Point(r.left, r.top), Point(r.right, r.top), Point(r.right, r.bottom), Point(r.left, r.bottom))

    /** One upright 1280x720 YUV frame of what the camera shows. */
    private fun frame(): ImageProxy {
        val plane = object : Image.Plane() {
            override fun getRowStride() = 1280
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.allocate(1280 * 720)
        }
        val image = object : Image() {
            override fun getFormat() = 35 // YUV_420_888
            override fun getWidth() = 1280
            override fun getHeight() = 720
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = Array<Plane>(3) { plane }
            override fun close() = Unit
        }
        val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
        return object : ImageProxy {
            override fun close() = Unit
            override fun getCropRect() = Rect(0, 0, 1280, 720)
            override fun setCropRect(rect: Rect?) = Unit
            override fun getFormat() = 35
            override fun getHeight() = 720
            override fun getWidth() = 1280
            override fun getPlanes() = emptyArray<ImageProxy.PlaneProxy>()
            override fun getImageInfo() = info
            override fun getImage() = image
            override fun toBitmap(): Bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        }
    }
}

@Implements(TextRecognition::class)
class ShadowTextRecognition {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = StandInCamera.recognizer()
    }
}

@Implements(ProcessCameraProvider.Companion::class)
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
        Futures.immediateFuture(Shadow.newInstanceOf(ProcessCameraProvider::class.java))
}

@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? = null

    @Implementation
    fun unbindAll() = Unit
}

@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        StandInCamera.analyzer = executor to analyzer
    }
}
