/*
 * Describes how a photo timeline changes between two snapshots: a version, a kind, and the ids
 * that were inserted, updated or removed. compute builds it by indexing both lists by id. The
 * derived properties report whether the delta is empty, how large it is, and whether there are so
 * many removals that the whole list should be replaced.
 */
package com.sysatra.feature.timeline

/** 时间线快照的变更描述。 */
data class TimelineSnapshotDelta(
    val version: Int,
    val kind: Kind,
    val insertedIds: List<Long> = emptyList(),
    val updatedIds: List<Long> = emptyList(),
    val removedIds: List<Long> = emptyList(),
) {
    enum class Kind {
        /** 按 id patch。 */
        Incremental,

        /** 首包：应整表替换当前 feed。 */
        FullReload,
    }

    /**
     * A FullReload built by compute has no ids, so it also reports empty.
     */
    val isEmpty: Boolean
        get() = insertedIds.isEmpty() && updatedIds.isEmpty() && removedIds.isEmpty()

    /** 删除数超过阈值时应整表替换。 */
    val requiresFullReplace: Boolean
        get() = removedIds.size > FULL_REPLACE_REMOVAL_THRESHOLD

    /**
     * For example, 3 inserted, 2 updated and 1 removed give 6.
     */
    val patchOperationCount: Int
        get() = insertedIds.size + updatedIds.size + removedIds.size

    companion object {
        /**
         * Because the check uses a strict greater-than, 512 removals still count as a patch and
         * 513 require a full replace.
         */
        private const val FULL_REPLACE_REMOVAL_THRESHOLD = 512

        val empty = TimelineSnapshotDelta(version = 0, kind = Kind.Incremental)

        fun compute(
            previous: List<TimelinePhoto>,
            next: List<TimelinePhoto>,
            version: Int,
        ): TimelineSnapshotDelta {
            // A FullReload carries no ids, so the caller must take the new rows from its own copy
            // of next.
            if (previous.isEmpty()) {
                return TimelineSnapshotDelta(version = version, kind = Kind.FullReload)
            }
            // associateBy keeps the last photo for a duplicated id.
            val previousById = previous.associateBy(TimelinePhoto::id)
            val nextById = next.associateBy(TimelinePhoto::id)
            val removed =
                previousById.keys
                    .filterNot(nextById::containsKey)
                    .toSet()
            // Inserted ids keep their order from next.
            val inserted =
                next
                    .filter { it.id !in previousById }
                    .map(TimelinePhoto::id)
            val updated =
                next
                    .filter { photo ->
                        val old = previousById[photo.id] ?: return@filter false
                        // Any difference that TimelinePhoto's equals detects marks the id as
                        // updated.
                        old != photo
                    }
                    .map(TimelinePhoto::id)
            return TimelineSnapshotDelta(
                version = version,
                kind = Kind.Incremental,
                insertedIds = inserted,
                updatedIds = updated,
                removedIds = removed.toList(),
            )
        }
    }
}
