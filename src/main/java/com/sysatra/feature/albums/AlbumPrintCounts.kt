/*
 * Holds printed and unprinted photo counts for one album and works out which print-status text, if
 * any, the grid and detail views show. fromRemote builds counts from server album data.
 * gridSubtitleRes and shouldShowDetailSummary both pass the same visibility check first.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

data class AlbumPrintCounts(
    val printed: Int,
    val unprinted: Int,
    val hasLocalMembers: Boolean,
) {
    val total: Int
        get() = printed + unprinted

    /**
     * An empty album with counts (0, 0) is never fully printed.
     */
    val isFullyPrinted: Boolean
        get() = total > 0 && unprinted == 0

    fun gridSubtitleRes(album: AlbumDto): Int? {
        if (!shouldShowPrintSubtitle(album)) return null
        // A remote "all" status wins when there are no local members, even when both counts are
        // zero.
        if (!hasLocalMembers && album.printStatus == "all") {
            return AlbumPrintCopy.allPrintedRes()
        }
        if (isFullyPrinted) return AlbumPrintCopy.allPrintedRes()
        if (unprinted > 0) return AlbumPrintCopy.unprintedRes()
        if (printed > 0) return AlbumPrintCopy.printedRes()
        return null
    }

    fun shouldShowDetailSummary(album: AlbumDto): Boolean {
        if (!shouldShowPrintSubtitle(album)) return false
        return gridSubtitleRes(album) != null || unprinted > 0 || printed > 0
    }

    private fun shouldShowPrintSubtitle(album: AlbumDto): Boolean =
        album.visibility != "friends" ||
            hasLocalMembers ||
            album.printStatus == "all"

    companion object {
        fun fromRemote(album: AlbumDto): AlbumPrintCounts {
            if (album.printStatus == "all") {
                return AlbumPrintCounts(album.photoCount, 0, hasLocalMembers = false)
            }
            // Clamped to photoCount: a printedCount of 12 with 10 photos gives printed 10 and
            // unprinted 0.
            val printed = minOf(album.printedCount, album.photoCount)
            return AlbumPrintCounts(printed, (album.photoCount - printed).coerceAtLeast(0), hasLocalMembers = false)
        }
    }
}
