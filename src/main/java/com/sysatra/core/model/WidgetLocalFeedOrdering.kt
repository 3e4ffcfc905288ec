/*
 * Indexes flagged representatives by group, then makes one pass emitting each group's
 * representative at its first member's position.
 */
package com.sysatra.core.model

object WidgetLocalFeedOrdering {

    /**
     * 服务端照片列表转成「一组一张」的顺序，每组出现在其首张照片的位置。
     * 每组以标记为代表的一张为代表；没有代表的组被跳过，未分组的照片原样保留。
     */
    fun serverPhotosForFeed(photos: List<AlbumPhotoDto>): List<AlbumPhotoDto> {
        // When several photos in one group are flagged, associateBy keeps the last one.
        val representativeByGroup = photos
            .filter { it.presentationGroupId != null && it.isPresentationRepresentative }
            .associateBy { it.presentationGroupId!! }
        val emittedGroups = mutableSetOf<Long>()
        val out = ArrayList<AlbumPhotoDto>(photos.size)
        for (p in photos) {
            val g = p.presentationGroupId
            if (g != null) {
                // add returns false for repeats, so a group counts as emitted even when it has no
                // representative.
                if (emittedGroups.add(g)) {
                    representativeByGroup[g]?.let { out.add(it) }
                }
            } else {
                out.add(p)
            }
        }
        return out
    }
}
