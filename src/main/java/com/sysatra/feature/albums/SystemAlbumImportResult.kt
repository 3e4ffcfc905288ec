package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

/**
 * Outcome of importing one device album: photos added, already present, still waiting for their
 * fingerprint (pending), and the target album (null when the bucket was empty).
 */
data class SystemAlbumImportResult(
    val addedCount: Int = 0,
    val alreadyCount: Int = 0,
    val pendingCount: Int = 0,
    val album: AlbumDto? = null,
) {
    /** Photos that could not be added yet because they are not indexed. */
    val needsIndexing: Int
        get() = pendingCount
}
