/*
 * Keeps pending completion requests as one JSON array in app-private storage until they are
 * removed by scan ID. Each public call rereads the file, edits the list and rewrites it, and
 * @Synchronized stops those cycles from interleaving within one instance.
 */
package co.almeza.nfc.metering

import android.content.Context
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Small file-backed queue of completion request bodies, capped at [MAX_SIZE] entries
 * (the oldest entry is dropped first).
 */
internal class CompletionQueue(context: Context) {

    private companion object {
        const val MAX_SIZE = 100
    }

    private val file = File(context.filesDir, "almeza-nfc-completion-queue.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Synchronized
    fun snapshot(): List<CompleteRequest> {
        if (!file.exists()) return emptyList()

        // Unreadable JSON yields an empty list, so the next write replaces it.
        return runCatching {
            json.decodeFromString(ListSerializer(CompleteRequest.serializer()), file.readText())
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun enqueue(event: CompleteRequest) {
        val current = snapshot().toMutableList()
        // At 100 items the oldest is dropped before appending.
        if (current.size >= MAX_SIZE) current.removeAt(0)
        current.add(event)
        write(current)
    }

    @Synchronized
    fun remove(scanId: String) {
        write(snapshot().filterNot { it.scanId == scanId })
    }

    private fun write(items: List<CompleteRequest>) {
        file.writeText(json.encodeToString(ListSerializer(CompleteRequest.serializer()), items))
    }
}
