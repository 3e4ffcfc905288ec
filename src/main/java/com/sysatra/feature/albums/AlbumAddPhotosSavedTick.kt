/*
 * Pairs local ids with a generation, so ticks with equal ids but different generations are
 * unequal.
 */
package com.sysatra.feature.albums

data class AlbumAddPhotosSavedTick(
    val generation: Long,
    val localIds: Set<String>
)
