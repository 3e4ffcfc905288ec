/*
 * Works out the new photo order and pinned draft-pool set when a draft photo is added to the
 * publishing line, or returns null when the move cannot be placed. It first splits the refs with
 * DraftPreviewPublishLine.split. It then either moves the source to just after the last publishing
 * ref or moves it before a given destination. The source is dropped from the pinned pool only when
 * it was not already in the publishing line.
 */
package com.sysatra.feature.socialpublish.domain

/** Pure rules for «加照»: moving a draft photo into the publishing line. */
object DraftPhotoAddToPublishingPolicy {

    data class Result(
        val orderedRefs: List<String>,
        val pinnedDraftPoolRefs: Set<String>,
    )

    fun movingIntoPublishing(
        source: String,
        destination: String?,
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        foldedRefs: Set<String> = emptySet(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ): Result? {
        val split = DraftPreviewPublishLine.split(
            orderedRefs = orderedRefs,
            channel = channel,
            foldedRefs = foldedRefs,
            pinnedDraftPoolRefs = pinnedDraftPoolRefs,
        )
        /**
         * A source already in the publishing line keeps the pinned pool unchanged and is only
         * moved to the end of that line.
         */
        if (source in split.publishing) {
            val reordered = movingSourceToEndOfPublishing(source, orderedRefs, split.publishing.lastOrNull())
                ?: return null
            return Result(reordered, pinnedDraftPoolRefs)
        }
        /**
         * Both paths below use this pool, so the source is unpinned whether it lands before a
         * destination or at the end of the line.
         */
        val pool = pinnedDraftPoolRefs - source
        if (destination != null) {
            // Gives null if the source or the destination is not in orderedRefs.
            val reordered = DraftPhotoReorderDropSpec.reorderedBefore(orderedRefs, source, destination)
                ?: return null
            return Result(reordered, pool)
        }
        val reordered = movingSourceToEndOfPublishing(source, orderedRefs, split.publishing.lastOrNull())
            ?: return null
        return Result(reordered, pool)
    }

    private fun movingSourceToEndOfPublishing(
        source: String,
        orderedRefs: List<String>,
        lastPublishing: String?,
    ): List<String>? {
        // With no publishing refs the source goes to the front. For example, refs [a,b,c] with
        // lastPublishing a and source c become [a,b], and c is inserted at 1, giving [a,c,b].
        val withoutSource = orderedRefs.filter { it != source }.toMutableList()
        if (lastPublishing == null) {
            withoutSource.add(0, source)
            return withoutSource
        }
        val insertAfter = withoutSource.indexOf(lastPublishing)
        // When the source itself is the last publishing ref, it is absent from withoutSource, so
        // the order is returned as given.
        if (insertAfter < 0) return orderedRefs
        withoutSource.add(insertAfter + 1, source)
        return withoutSource
    }
}
