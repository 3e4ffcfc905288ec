/*
 * Stores each shared media URI as its own JSON file under filesDir/share_outbox, tagged with a
 * print or caption target, and reads them back. consumeEntries deletes each file as it parses it,
 * so an entry is returned at most once, and consumeOutbox keeps only the URIs.
 */
package com.sysatra.share

import android.content.Context
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/** Ghi outbox share theo target. */
@Singleton
class ShareOutboxWriter @Inject constructor() {

    fun writePrintQueueOutbox(context: Context, mediaUri: String) {
        write(context, TARGET_PRINT, mediaUri)
    }

    fun writeCaptionOutbox(context: Context, mediaUri: String) {
        write(context, TARGET_CAPTION, mediaUri)
    }

    fun consumeOutbox(context: Context): List<String> =
        consumeEntries(context).map { it.mediaUri }

    fun consumeEntries(context: Context): List<ShareOutboxEntry> {
        val dir = File(context.filesDir, "share_outbox")
        if (!dir.exists()) return emptyList()
        // listFiles gives no guaranteed order; a file whose JSON fails to parse throws before
        // delete, so it is skipped but stays on disk.
        return dir.listFiles()?.mapNotNull { file ->
            runCatching {
                val json = JSONObject(file.readText())
                file.delete()
                val uri = json.optString("media_uri")
                // A record with a blank media_uri is deleted yet dropped, and a blank or missing
                // target falls back to TARGET_PRINT.
                if (uri.isBlank()) null
                else ShareOutboxEntry(
                    target = json.optString("target").ifBlank { TARGET_PRINT },
                    mediaUri = uri,
                )
            }.getOrNull()
        } ?: emptyList()
    }

    private fun write(context: Context, target: String, mediaUri: String) {
        val dir = File(context.filesDir, "share_outbox").apply { mkdirs() }
        // Unique suffix so several writes within the same millisecond don't overwrite each other
        val file = File(dir, "${target}_${System.currentTimeMillis()}_${UUID.randomUUID()}.json")
        file.writeText(
            JSONObject()
                .put("target", target)
                .put("media_uri", mediaUri)
                .put("created_at", System.currentTimeMillis())
                .toString(),
        )
    }

    /**
     * These values are stored in each file's target field and also start its file name.
     */
    companion object {
        const val TARGET_PRINT = "print_queue"
        const val TARGET_CAPTION = "caption_draft"
    }
}
