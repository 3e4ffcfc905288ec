/*
 * Describes one numbered batch of media ids with their resolved assets, where count is the number
 * of ids.
 */
package com.sysatra.feature.print

import com.sysatra.core.database.LocalAssetGridProjection

data class PrintBatch(
    val id: String,
    val index: Int,
    val mediaIds: List<Long>,
    val assets: List<LocalAssetGridProjection> = emptyList()
) {
    val count: Int
        get() = mediaIds.size
}
