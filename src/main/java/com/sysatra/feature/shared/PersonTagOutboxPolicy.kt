package com.sysatra.feature.shared

/** Keys and pacing for the person-tag publish outbox. */
object PersonTagOutboxPolicy {
    const val maxDrainBatch = 32

    /** Maximum outbox entry age, in milliseconds. */
    const val maxEntryAgeMs: Long = 7L * 24L * 60L * 60L * 1000L

    const val storageKeyPrefix = "sysatra.personTagOutbox."

    /**
     * Steps of 30 s, 2 min, 10 min, 30 min and 1 h.
     */
    val backoffScheduleMs: List<Long> =
        listOf(
            30_000L,
            120_000L,
            600_000L,
            1_800_000L,
            3_600_000L,
        )
}
