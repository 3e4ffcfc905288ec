/*
 * Builds a one-line label for a batch by joining the tone, length and persona names with " · ".
 * Null values and an empty persona are skipped, so a batch with none of them gives an empty
 * string.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDescriptionLength
import com.sysatra.core.model.AlbumDescriptionTone

object AlbumDescriptionBatchSummary {
    fun format(batch: AlbumDescriptionBatch): String {
        val parts = buildList {
            batch.toneRaw?.let { add(AlbumDescriptionTone.fromRaw(it).displayName) }
            batch.lengthRaw?.let { add(AlbumDescriptionLength.fromRaw(it).displayName) }
            batch.personaLabel?.takeIf { it.isNotEmpty() }?.let { add(it) }
        }
        return parts.joinToString(" · ")
    }
}
