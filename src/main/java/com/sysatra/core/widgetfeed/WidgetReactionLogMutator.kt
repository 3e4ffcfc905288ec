/*
 * Builds new WidgetReactionLog copies and never changes the one passed in. Each photo's list is
 * kept newest first and capped at five entries.
 */
package com.sysatra.core.widgetfeed

object WidgetReactionLogMutator {
    fun applyRecord(
        log: WidgetReactionLog,
        record: WidgetReactionRecord,
        reactorName: String?,
    ): WidgetReactionLog {
        val key = WidgetReactionLog.photoKey(record.albumId, record.photoId)
        val existing = log.byPhotoKey[key].orEmpty().toMutableList()
        // Keeps one entry per preset and reactor: an earlier match is dropped first, so a repeat
        // moves to the top with its new timestamp, and a remove record only deletes.
        existing.removeAll { it.presetCode == record.presetCode && it.name == reactorName }
        if (!record.remove) {
            existing.add(
                WidgetReaction(
                    presetCode = record.presetCode,
                    name = reactorName,
                    timestamp = record.timestamp,
                ),
            )
            if (existing.size > 1) {
                existing.sortByDescending { it.timestamp }
            }
        }
        val nextMap = log.byPhotoKey.toMutableMap()
        // On remove the key is still written, possibly with an empty list.
        nextMap[key] = existing.take(5)
        return WidgetReactionLog(nextMap)
    }

    fun replacePhoto(
        log: WidgetReactionLog,
        albumId: String,
        photoId: String,
        reactions: List<WidgetReaction>,
    ): WidgetReactionLog {
        val key = WidgetReactionLog.photoKey(albumId, photoId)
        val nextMap = log.byPhotoKey.toMutableMap()
        nextMap[key] = reactions.sortedByDescending { it.timestamp }.take(5)
        return WidgetReactionLog(nextMap)
    }
}
