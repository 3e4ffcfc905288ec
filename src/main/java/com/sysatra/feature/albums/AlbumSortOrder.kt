/*
 * Defines the album photo sort choices, each with a stored string and a title resource.
 * fromStorage turns a saved string back into a choice and falls back to TakenAtNewest for null or
 * unknown values. sorted applies the chosen order. Added order ranks each photo by its index in a
 * fingerprint list or a local-id list, and later indices sort first.
 */
package com.sysatra.feature.albums

enum class AlbumSortOrder(
    val storageValue: String,
) {
    TakenAtNewest("takenAt"),
    TakenAtOldest("takenAtAscending"),
    AddedOrder("addedOrder"),
    ;

    fun titleRes(): Int =
        when (this) {
            TakenAtNewest -> R.string.albums_sort_taken_newest
            TakenAtOldest -> R.string.albums_sort_taken_oldest
            AddedOrder -> R.string.albums_sort_added_order
        }

    /**
     * Only TakenAtNewest returns true. AddedOrder and TakenAtOldest both return false.
     */
    fun snapshotTakenAtDescending(): Boolean = this == TakenAtNewest

    fun sorted(
        photos: List<AlbumDetailPhotoItem>,
        membershipAddedOrderLocalIds: List<String> = emptyList(),
        addedOrderFingerprintIds: List<String> = emptyList(),
    ): List<AlbumDetailPhotoItem> =
        when (this) {
            // When two photos have the same dateTakenMillis, fingerprintId breaks the tie, so the
            // order comes out the same every time.
            TakenAtNewest ->
                photos.sortedWith(
                    compareByDescending<AlbumDetailPhotoItem> { it.dateTakenMillis }
                        .thenBy { it.fingerprintId },
                )
            AlbumSortOrder.TakenAtOldest ->
                photos.sortedWith(
                    compareBy<AlbumDetailPhotoItem> { it.dateTakenMillis }
                        .thenBy { it.fingerprintId },
                )
            AlbumSortOrder.AddedOrder ->
                sortByAddedOrder(photos, membershipAddedOrderLocalIds, addedOrderFingerprintIds)
        }

    companion object {
        fun fromStorage(value: String?): AlbumSortOrder =
            entries.firstOrNull { it.storageValue == value } ?: TakenAtNewest

        fun sortByAddedOrder(
            photos: List<AlbumDetailPhotoItem>,
            membershipAddedOrderLocalIds: List<String>,
            addedOrderFingerprintIds: List<String>,
        ): List<AlbumDetailPhotoItem> {
            val rankByLocalId = addedOrderRankByLocalId(membershipAddedOrderLocalIds)
            val rankByFingerprint = addedOrderRankByFingerprint(addedOrderFingerprintIds)
            if (rankByLocalId.isEmpty() && rankByFingerprint.isEmpty()) {
                // When neither list gives any rank, this returns a reversed view backed by the
                // input list, not a sorted copy.
                return photos.asReversed()
            }
            // If any fingerprint rank exists, each photo's server rank is used first and its local
            // rank only as a fallback. Otherwise the order of preference is reversed.
            val preferServerFingerprint = rankByFingerprint.isNotEmpty()
            return photos.sortedWith { a, b ->
                val ra = addedOrderRank(a, rankByLocalId, rankByFingerprint, preferServerFingerprint)
                val rb = addedOrderRank(b, rankByLocalId, rankByFingerprint, preferServerFingerprint)
                when {
                    ra != null && rb != null ->
                        if (ra == rb) a.fingerprintId.compareTo(b.fingerprintId) else rb.compareTo(ra)
                    ra != null -> -1
                    rb != null -> 1
                    else -> a.fingerprintId.compareTo(b.fingerprintId)
                }
            }
        }

        private fun addedOrderRankByLocalId(localIds: List<String>): Map<String, Int> {
            if (localIds.isEmpty()) return emptyMap()
            return HashMap<String, Int>(localIds.size).apply {
                for (i in localIds.indices) {
                    val id = localIds[i]
                    // Blank ids are skipped. A repeated id keeps its last index, because put
                    // overwrites. For example, ["a","b","a"] gives a=2.
                    if (id.isNotBlank()) put(id, i)
                }
            }
        }

        private fun addedOrderRankByFingerprint(fingerprintIds: List<String>): Map<String, Int> {
            if (fingerprintIds.isEmpty()) return emptyMap()
            return HashMap<String, Int>(fingerprintIds.size).apply {
                for (i in fingerprintIds.indices) {
                    val id = fingerprintIds[i]
                    if (id.isNotBlank()) put(id, i)
                }
            }
        }

        private fun addedOrderRank(
            photo: AlbumDetailPhotoItem,
            rankByLocalId: Map<String, Int>,
            rankByFingerprint: Map<String, Int>,
            preferServerFingerprint: Boolean,
        ): Int? {
            val serverRank = rankByFingerprint[photo.fingerprintId]
            // A photo with a null localAssetId has no local rank.
            val localRank = photo.localAssetId?.let { rankByLocalId[it] }
            return when {
                preferServerFingerprint -> serverRank ?: localRank
                else -> localRank ?: serverRank
            }
        }
    }
}
