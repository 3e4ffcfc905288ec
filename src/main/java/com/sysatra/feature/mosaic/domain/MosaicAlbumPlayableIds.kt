/*
 * Turns share fingerprints into "share:"-prefixed ids and merges them after local ids, keeping
 * insertion order and dropping duplicates.
 */
package com.sysatra.feature.mosaic.domain

internal object MosaicAlbumPlayableIds {
    const val SHARE_PREFIX = "share:"

    fun shareId(fingerprintId: String): String = SHARE_PREFIX + fingerprintId

    fun isShareId(id: String): Boolean = id.startsWith(SHARE_PREFIX)

    fun merge(
        localIds: Set<String>,
        shareFingerprintIds: Collection<String>,
    ): Set<String> {
        // Returns the caller's own set unchanged when there are no fingerprints. Blank
        // fingerprints are skipped in the loop below.
        if (shareFingerprintIds.isEmpty()) return localIds
        val merged = LinkedHashSet<String>(localIds.size + shareFingerprintIds.size)
        merged.addAll(localIds)
        shareFingerprintIds.forEach { fingerprint ->
            if (fingerprint.isNotBlank()) merged.add(shareId(fingerprint))
        }
        return merged
    }
}
