/*
 * Holds one contributor id and an addition instant, which the unseen counting logic reads.
 */
package com.sysatra.feature.shared

import java.time.Instant

data class SharedAlbumUnseenItem(
    val contributorId: String,
    val addedAt: Instant,
)
