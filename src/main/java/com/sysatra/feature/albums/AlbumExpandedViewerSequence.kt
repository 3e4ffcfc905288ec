package com.sysatra.feature.albums

object AlbumExpandedViewerSequence {

    /**
     * Replaces the anchor tile and all group-tagged tiles with the group members,
     * placed at the first such tile's slot, keeping the order of the other tiles.
     */
    fun spliceMembersIntoGrid(
        gridPhotos: List<AlbumDetailPhotoItem>,
        groupId: Long,
        anchorFingerprintId: String,
        memberItems: List<AlbumDetailPhotoItem>,
    ): List<AlbumDetailPhotoItem> {
        // With no members the grid is returned unchanged, so the anchor and group tiles stay
        // visible.
        if (memberItems.isEmpty()) return gridPhotos
        val memberFingerprintSet = memberItems.map { it.fingerprintId }.toSet()
        val spliced = ArrayList<AlbumDetailPhotoItem>(gridPhotos.size + memberItems.size)
        var inserted = false
        for (photo in gridPhotos) {
            if (photo.presentationGroupId == groupId ||
                photo.fingerprintId == anchorFingerprintId
            ) {
                if (!inserted) {
                    spliced.addAll(memberItems)
                    inserted = true
                }
                continue
            }
            // Members found elsewhere in the grid are dropped here, so each member appears once,
            // at the splice slot.
            if (photo.fingerprintId !in memberFingerprintSet) {
                spliced += photo
            }
        }
        if (!inserted) {
            // If no tile matched, the members go first. Example: grid [a, g1, b], members [m1,
            // m2], only g1 tagged, gives [a, m1, m2, b].
            spliced.addAll(0, memberItems)
        }
        return spliced
    }
}
