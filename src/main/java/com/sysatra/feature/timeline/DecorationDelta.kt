package com.sysatra.feature.timeline

/**
 * Description of visual-decoration changes. Empty when no decoration changed.
 */
data class DecorationDelta(
    /** Cells whose badge state changed. */
    val badgeUpdatedIds: Set<Long> = emptySet(),
) {
    /**
     * True for a default-constructed instance, since badgeUpdatedIds defaults to empty.
     */
    fun isEmpty(): Boolean = badgeUpdatedIds.isEmpty()
}
