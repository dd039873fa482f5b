/*
 * Compose screens for each step of a scan: picking a document, typing MRZ or CAN values, getting
 * ready for NFC, waiting, reading, and showing the result. Each one is laid out through
 * ScreenColumn, and visible wording comes from the caller's strings function, which maps a key to
 * text. The screens keep no state of their own apart from typed field values; every choice goes
 * back through callbacks, and entry screens pass input on only after trimming it and checking that
 * it is not empty. The progress-driven screens take NfcProgress, which may be null before any step
 * is reported.
 */
package co.almeza.nfc.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import co.almeza.nfc.NfcProgress
import co.almeza.nfc.NfcReadStep
import co.almeza.nfc.model.DocumentType
import co.almeza.nfc.ui.theme.LocalNfcScannerTheme

/**
 * The number keyboard serves the date and CAN fields, while the document number gets character
 * capitalisation because it can mix letters and digits.
 */
private val NumberKeyboard = KeyboardOptions(keyboardType = KeyboardType.Number)
private val UpperKeyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)

/**
 * Fills the width with the theme's primary colour and shows the logo only if the theme sets one,
 * so with no logo it is just a coloured bar. The strings parameter is not read.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun BrandedHeader(strings: (String) -> String) {
    val theme = LocalNfcScannerTheme.current
    Box(
        modifier = Modifier.fillMaxWidth().background(theme.primaryColor).padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        theme.logo?.let { Image(painterResource(it), contentDescription = null, modifier = Modifier.height(32.dp)) }
    }
}

/**
 * The progress argument is not read; the screen shows only a centred spinner and a cancel button.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun NfcWaitingScreen(progress: NfcProgress?, strings: (String) -> String, onCancel: () -> Unit) {
    ScreenColumn(title = null, horizontalCenter = true) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        CancelButton(strings, onCancel)
    }
}

@Composable
internal fun DocumentSelectionScreen(
    allowed: Set<DocumentType>,
    strings: (String) -> String,
    onPick: (DocumentType) -> Unit,
    onCancel: () -> Unit,
) {
    ScreenColumn(title = strings("select_document_title")) {
        // Entries are walked in enum declaration order, not the set's order, so the passport
        // button always comes first when both are allowed. An empty set leaves only Cancel.
        DocumentType.entries.filter { it in allowed }.forEach { type ->
            val key = when (type) {
                DocumentType.PASSPORT -> "doc_passport"
                DocumentType.ID_CARD -> "doc_id_card"
            }
            PrimaryButton(strings(key)) { onPick(type) }
        }
        CancelButton(strings, onCancel)
    }
}

@Composable
internal fun MrzCaptureScreen(
    strings: (String) -> String,
    onSubmit: (String, String, String) -> Unit,
    onCancel: () -> Unit,
) {
    // rememberSaveable keeps typed values across configuration changes, so rotating the device
    // does not clear the fields.
    var number by rememberSaveable { mutableStateOf("") }
    var birth by rememberSaveable { mutableStateOf("") }
    var expiry by rememberSaveable { mutableStateOf("") }
    ScreenColumn(title = strings("scan_mrz_title")) {
        Field(strings("mrz_document_number"), number, UpperKeyboard) { number = it }
        Field(strings("mrz_date_of_birth"), birth, NumberKeyboard) { birth = it }
        Field(strings("mrz_date_of_expiry"), expiry, NumberKeyboard) { expiry = it }
        PrimaryButton(strings("action_continue")) {
            // All three values are trimmed, and if any of them is empty the tap does nothing and
            // shows no error. Only the document number is uppercased: " ab12 " is passed on as
            // "AB12", while the dates are passed on trimmed but otherwise as typed.
            val values = listOf(number, birth, expiry).map { it.trim() }
            if (values.none { it.isEmpty() }) onSubmit(values[0].uppercase(), values[1], values[2])
        }
        CancelButton(strings, onCancel)
    }
}

@Composable
internal fun CanCaptureScreen(strings: (String) -> String, onSubmit: (String) -> Unit, onCancel: () -> Unit) {
    var can by rememberSaveable { mutableStateOf("") }
    ScreenColumn(title = strings("scan_can_title"), subtitle = strings("scan_can_subtitle")) {
        // The field label reuses the screen title key.
        Field(strings("scan_can_title"), can, NumberKeyboard) { can = it }
        PrimaryButton(strings("action_continue")) {
            // A blank or all-space CAN is ignored without any message.
            val value = can.trim()
            if (value.isNotEmpty()) onSubmit(value)
        }
        CancelButton(strings, onCancel)
    }
}

@Composable
internal fun NfcReadyScreen(
    documentType: DocumentType,
    strings: (String) -> String,
    onScanTap: () -> Unit,
    onCancel: () -> Unit,
) {
    ScreenColumn(title = strings("nfc_ready_title"), subtitle = strings("nfc_ready_subtitle")) {
        // The when must cover every DocumentType, so adding a type breaks compilation here and in
        // DocumentSelectionScreen until each gets a text key.
        val hint = when (documentType) {
            DocumentType.PASSPORT -> "nfc_ready_hint_passport"
            DocumentType.ID_CARD -> "nfc_ready_hint_id"
        }
        BodyText(strings(hint))
        PrimaryButton(strings("action_start_scan"), onScanTap)
        CancelButton(strings, onCancel)
    }
}

@Composable
internal fun NfcReadingScreen(progress: NfcProgress?, strings: (String) -> String, onCancel: () -> Unit) {
    ScreenColumn(title = strings("nfc_reading")) {
        // With null progress, the text falls back to the hold-phone key and the bar shows zero.
        BodyText(strings(stepKey(progress?.step)))
        // The lambda form means the bar reads the fraction at draw time, so a fraction change
        // redraws the bar without recomposing this screen.
        LinearProgressIndicator(
            progress = { progress?.fraction ?: 0f },
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.primary,
        )
        CancelButton(strings, onCancel)
    }
}

@Composable
internal fun ResultScreen(
    title: String,
    body: String,
    onComplete: () -> Unit,
    onRetry: (() -> Unit)?,
    strings: (String) -> String,
) {
    ScreenColumn(title = title) {
        BodyText(body)
        PrimaryButton(strings("action_continue"), onComplete)
        // Continue is always shown, while Retry appears only when the caller supplies onRetry.
        if (onRetry != null) {
            OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text(strings("action_retry")) }
        }
    }
}

/**
 * Several steps share a message: null shares one with AwaitingTag, and ReadingExtras shares one
 * with ReadingSod. Because the when covers every case, a new NfcReadStep will not compile until it
 * is mapped to a key here.
 */
private fun stepKey(step: NfcReadStep?): String = when (step) {
    null, NfcReadStep.AwaitingTag -> "nfc_hold_phone"
    NfcReadStep.Connecting -> "nfc_step_connecting"
    NfcReadStep.SecureChannel -> "nfc_step_secure"
    NfcReadStep.ReadingDg1 -> "nfc_step_dg1"
    NfcReadStep.ReadingDg2 -> "nfc_step_dg2"
    NfcReadStep.ReadingSod, NfcReadStep.ReadingExtras -> "nfc_step_sod"
    NfcReadStep.Finalizing -> "nfc_step_finalizing"
    NfcReadStep.Done -> "nfc_step_done"
}

/** Shared layout: a padded, scrollable column on the theme background with an optional title/subtitle. */
@Composable
private fun ScreenColumn(
    title: String?,
    subtitle: String? = null,
    horizontalCenter: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background comes before verticalScroll, so it covers the whole viewport; the padding
    // comes after it, so the padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = if (horizontalCenter) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // NfcWaitingScreen passes a null title, so its spinner is the first item.
        if (title != null) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
        }
        if (subtitle != null) BodyText(subtitle)
        content()
    }
}

@Composable
private fun BodyText(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
}

@Composable
private fun Field(label: String, value: String, keyboard: KeyboardOptions, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = keyboard,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

@Composable
private fun CancelButton(strings: (String) -> String, onCancel: () -> Unit) {
    TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
        // The cancel text uses the error colour so it stands apart from the primary action.
        Text(strings("action_cancel"), color = MaterialTheme.colorScheme.error)
    }
}
