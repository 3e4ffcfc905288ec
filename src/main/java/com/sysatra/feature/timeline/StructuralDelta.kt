/*
 * Records a structural change as removed ids, inserted ids and representative swaps from an old to
 * a new id; isEmpty holds when all three are empty.
 */
package com.sysatra.feature.timeline

data class StructuralDelta(
    val removedIds: Set<Long> = emptySet(),
    val insertedIds: Set<Long> = emptySet(),
    val repSwaps: List<RepSwap> = emptyList(),
) {
    val isEmpty: Boolean
        get() = removedIds.isEmpty() && insertedIds.isEmpty() && repSwaps.isEmpty()

    data class RepSwap(
        val oldId: Long,
        val newId: Long,
    )
}
