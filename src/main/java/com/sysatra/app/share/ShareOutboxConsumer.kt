/*
 * Reads the share outbox entries and sorts them by target: media ids from caption_draft entries
 * are returned to the caller, and all other entries become print-queue rows. Media ids come from
 * the last URI path segment, and entries without a numeric one are dropped. consumeIntoPrintQueue
 * discards the caption ids and returns only the print count.
 */
package com.sysatra.app.share

import android.content.Context
import android.net.Uri
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PrintQueueEntity
import com.sysatra.share.ShareOutboxWriter
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 消费 Share Outbox：
 * - 目标为 caption_draft 的条目收集其媒体 ID；
 * - 其余条目写入 PrintQueueEntity。
 * 无法解析媒体 ID 的条目被跳过。
 */
@Singleton
class ShareOutboxConsumer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val outboxWriter: ShareOutboxWriter,
    private val database: SysaTraDatabase,
) {
    data class ConsumeResult(val printCount: Int, val captionMediaIds: List<Long>)

    suspend fun consumeIntoPrintQueue(): Int = consume().printCount

    suspend fun consume(): ConsumeResult {
        val entries = outboxWriter.consumeEntries(context)
        if (entries.isEmpty()) return ConsumeResult(0, emptyList())

        // One timestamp for the whole batch, so rows from a single consume share addedAtMillis.
        val now = System.currentTimeMillis()
        var printCount = 0
        val captionIds = mutableListOf<Long>()

        for (entry in entries) {
            // An entry with no numeric id is skipped before its target is checked, even if it is a
            // caption draft.
            val mediaId = parseMediaId(entry.mediaUri) ?: continue
            if (entry.target == "caption_draft") {
                captionIds.add(mediaId)
                continue
            }
            // Duplicate media ids each get their own row, because nothing here deduplicates them.
            database.printQueueDao().insert(
                PrintQueueEntity(
                    mediaId = mediaId,
                    addedAtMillis = now,
                )
            )
            printCount++
        }

        return ConsumeResult(printCount, captionIds)
    }

    private fun parseMediaId(uri: String): Long? {
        val parsed = Uri.parse(uri)
        return parsed.lastPathSegment?.toLongOrNull()
            ?: parsed.pathSegments.lastOrNull()?.toLongOrNull()
    }
}
