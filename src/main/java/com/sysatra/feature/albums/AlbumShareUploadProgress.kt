/*
 * Immutable upload counts from which banner state is derived; every flag is recomputed from the
 * four counts on each read.
 */
package com.sysatra.feature.albums

/**
 * 分享相册上传横幅进度。
 *
 * [isFullyVisibleToFamily] 仅表示**本机可见数 ≥ eligibleTotal** 且无待传，不代表对端已收齐。
 */
data class AlbumShareUploadProgress(
    /** 已上传数。 */
    val uploaded: Int,
    /** 纳入进度的总数。 */
    val total: Int,
    /** 本机可见数。 */
    val visibleCount: Int,
    /** 纳入完成判定的总数（>0 才可能展示完成语义）。 */
    val eligibleTotal: Int,
) {
    val isComplete: Boolean get() = total > 0 && uploaded >= total

    val hasPending: Boolean get() = uploaded < total

    /**
     * For example, 3 uploaded of 5 gives 2; once uploaded reaches total it is 0.
     */
    val pendingShareUploadCount: Int get() = if (hasPending) (total - uploaded).coerceAtLeast(0) else 0

    /**
     * 完成条：本机可见数已追平纳入进度的媒体，且无待传。
     * **不等于**对端已收齐。
     */
    val isFullyVisibleToFamily: Boolean
        get() = eligibleTotal > 0 && visibleCount >= eligibleTotal && !hasPending

    companion object {
        /**
         * Uses one synced count for both uploaded and visible, so (5, 5) is complete and fully
         * visible, while (0, 0) is neither.
         */
        fun fromSyncCounts(synced: Int, eligible: Int): AlbumShareUploadProgress =
            AlbumShareUploadProgress(
                uploaded = synced,
                total = eligible,
                visibleCount = synced,
                eligibleTotal = eligible,
            )
    }
}
