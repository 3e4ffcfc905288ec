package com.sysatra.feature.people

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Pure logic for the unseen-photo badge on person chips.
 */
object PersonUnseenLogic {
    /** Cap for the unseen badge; above this display [UNSEEN_BADGE_CAP]+. */
    const val UNSEEN_BADGE_CAP = 99

    /** Photos added longer ago than this many days are not counted as unseen. */
    const val STALE_AFTER_DAYS = 14

    /**
     * Unseen photos for a person chip: strictly newer than [lastSeenMillis]
     * (milliseconds) **and** within [staleAfterDays] of [nowMillis].
     * [lastSeenMillis] null → EPOCH so a never-seen person surfaces everything.
     * Counts distinct photo ids in [addedDates] (photoId, dateAdded millis).
     */
    fun unseenCount(
        @Suppress("UNUSED_PARAMETER") displayName: String,
        addedDates: List<Pair<Long, Long>>,
        lastSeenMillis: Long?,
        nowMillis: Long = System.currentTimeMillis(),
        staleAfterDays: Int = STALE_AFTER_DAYS,
    ): Int {
        val lastSeen = lastSeenMillis ?: LEGACY_ADDED_AT.toEpochMilli()
        // With the 14-day default, the floor is nowMillis minus 1,209,600,000 ms. Both bounds are
        // strict.
        val staleFloorMillis = Instant.ofEpochMilli(nowMillis)
            .minus(staleAfterDays.toLong(), ChronoUnit.DAYS)
            .toEpochMilli()
        // Repeated photo ids are counted once.
        return addedDates
            .asSequence()
            .filter { (_, dateAdded) -> dateAdded > lastSeen && dateAdded > staleFloorMillis }
            .map { (photoId) -> photoId }
            .toSet()
            .size
    }

    /**
     * An empty collection gives false.
     */
    fun hasAnyUnseen(counts: Collection<Int>): Boolean =
        counts.any { it > 0 }

    /** "" for none, "+N", or "99+" above [UNSEEN_BADGE_CAP]. */
    fun badgeText(count: Int): String = when {
        count <= 0 -> ""
        // The literal does not follow UNSEEN_BADGE_CAP, so keep them in step. 99 gives "+99" and
        // 100 gives "99+".
        count > UNSEEN_BADGE_CAP -> "99+"
        else -> "+$count"
    }

    /** Fallback watermark when a person has never been seen. */
    private val LEGACY_ADDED_AT: Instant = Instant.EPOCH
}
