package com.sysatra.core.model

/**
 * Content-deduplication identity keys for sync-side album matching.
 *
 * Pure functions with no platform access.
 */
object AlbumContentDedup {

    /**
     * The identity keys a photo contributes toward "already in album":
     * [fingerprintId] and [contentFingerprintId], with blank or missing values dropped.
     */
    fun identityKeys(fingerprintId: String, contentFingerprintId: String?): Set<String> =
        buildSet {
            if (fingerprintId.isNotBlank()) add(fingerprintId)
            if (!contentFingerprintId.isNullOrBlank()) add(contentFingerprintId)
        }

    /**
     * True when a candidate device asset is already in the target album.
     *
     * - Visible: its [localId] is in [visibleLocalIds].
     * - Content-matched: its non-blank [fingerprintId] is in [existingIdentityKeys].
     */
    fun isAlreadyInAlbum(
        fingerprintId: String?,
        localId: String,
        visibleLocalIds: Set<String>,
        existingIdentityKeys: Set<String>,
    ): Boolean =
        localId in visibleLocalIds ||
            fingerprintId?.takeIf { it.isNotBlank() }
                ?.let { it in existingIdentityKeys } == true

    /**
     * Pending local ids whose content fingerprint matches an item already in the
     * album, excluding the one id per fingerprint that is chosen as the source.
     *
     * @param pending (localId, contentFingerprintId) pairs.
     * @param alreadyIn the items already in the album, matched by their
     *   [AlreadyInAlbumItem.contentFingerprintId].
     */
    fun ghostPendingLocalIds(
        pending: List<Pair<String, String?>>,
        alreadyIn: List<AlreadyInAlbumItem>,
    ): List<String> {
        if (alreadyIn.isEmpty()) return emptyList()
        // Local asset id of the album item per non-blank content fingerprint.
        val sourceLocalByContent = alreadyIn
            .filter { it.contentFingerprintId.isNotBlank() }.associate {
            // When several album items share a content fingerprint, associate keeps the last one's
            // local id.
            it.contentFingerprintId to it.localAssetId
        }
        if (sourceLocalByContent.isEmpty()) return emptyList()

        // Group pending ids by content fingerprint, keeping only fingerprints in the album.
        val pendingByContent = pending
            .mapNotNull { (localId, cfp) ->
                cfp?.takeIf { it.isNotBlank() && it in sourceLocalByContent }?.let { it to localId }
            }
            .groupBy({ it.first }, { it.second })

        // Per fingerprint, pick the album item's own id if pending, else the smallest pending id.
        val ghostByContent = HashMap<String, String>(pendingByContent.size)
        for ((cfp, groupIds) in pendingByContent) {
            val source = sourceLocalByContent[cfp] ?: continue
            // minOf compares strings lexicographically, so the pick is stable regardless of
            // pending order. With source "a2" not pending and pending ids "a3" and "a1", "a1" is
            // chosen.
            ghostByContent[cfp] = if (source in groupIds) source else groupIds.minOf { it }
        }
        // The result keeps the order of pending. Entries with a null, blank or unmatched
        // fingerprint are dropped.
        return pending.mapNotNull { (localId, cfp) ->
            val ghost = cfp?.takeIf { it.isNotBlank() }
                ?.let { ghostByContent[it] }
                ?: return@mapNotNull null
            // The chosen id is excluded, so for pending ("a3","c") and ("a1","c") the result is
            // ["a3"]. A repeated pending pair equal to the chosen id is excluded every time.
            localId.takeIf { it != ghost }
        }
    }
}
