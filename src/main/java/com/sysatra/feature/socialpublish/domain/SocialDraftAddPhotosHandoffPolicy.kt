/*
 * Decides whether the add-more-photos entry shows and how many photos it may still take; the
 * handoff flag is fixed to false, so the current draft is kept.
 */
package com.sysatra.feature.socialpublish.domain

import kotlin.ranges.coerceAtLeast

/**
 * 交付后追加照片的策略：交付成功后不删除当前回忆录草稿。
 */
object SocialDraftAddPhotosHandoffPolicy {
    const val CLEARS_CURRENT_DRAFT_ON_HANDOFF: Boolean = false

    /**
     * Negative counts count as zero and the result never drops below zero: 58 of 60 leaves 2, and
     * 70 of 60 leaves 0.
     */
    fun remainingPhotoSlots(photoCount: Int, maxImages: Int): Int =
        (maxImages - photoCount.coerceAtLeast(0)).coerceAtLeast(0)

    /**
     * 是否显示「添加更多照片」：
     * - 需已接入 handler、已选照片数 > 0，且仍有剩余名额。
     */
    fun showsAddPhotoEntry(isHandlerWired: Boolean, photoCount: Int, maxImages: Int): Boolean =
        isHandlerWired && photoCount > 0 && remainingPhotoSlots(photoCount, maxImages) > 0

    /** 与宿主「当前回忆录库内照片上限」对齐；传 null 时使用默认上限 60。 */
    fun maxImagesForAddEntry(memoirPhotoCapacity: Int? = null): Int =
        memoirPhotoCapacity ?: 60
}
