package co.almeza.nfc.example

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import co.almeza.nfc.stubs.MeteringBackend
import co.almeza.nfc.ui.NfcScannerActivity
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs [ExampleActivity] under Robolectric with the stand-ins from stubs/: the metering backend
 * (left unpaid, as the example allows no scans) and an NFC adapter that is on.
 */
fun main() {
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() = MeteringBackend().use { backend ->
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)

        val app = Robolectric.buildActivity(
            ExampleActivity::class.java,
            Intent().putExtra(ExampleActivity.EXTRA_BASE_URL, backend.baseUrl),
        ).setup().get()
        runUntil { shadowOf(app).peekNextStartedActivityForResult() != null }
        // Robolectric records the start; the system part, starting the scanner and handing its
        // result back, is done here.
        val started = shadowOf(app).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(NfcScannerActivity::class.java, started.intent).setup().get()
        runUntil { scanner.isFinishing }
        shadowOf(app).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun runUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
    }
}
