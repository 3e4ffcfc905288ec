/*
 * Decides whether an album must stop being private before it is shared, and which visibility and
 * confirmation strings to use. A caller maps the group type to an intent with intentForGroupType
 * and resolves the current visibility with authoritativeVisibility. It then checks needsPromotion,
 * and when that is true it shows the confirm strings and applies targetVisibility for that intent.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

/**
 * 相册共享前的**当前可见性**判定。
 *
 * 仅当当前可见性为 `private` 时才需要提升；已共享的相册（如 `family`）保持原样。
 */
object AlbumSharePromotion {
    /** 按意图返回提升后的目标可见性。 */
    fun targetVisibility(intent: AlbumSharePromotionIntent): String = when (intent) {
        AlbumSharePromotionIntent.FAMILY_AUDIENCE -> "family"
        AlbumSharePromotionIntent.INVITE_AUDIENCE -> "friends"
    }

    /**
     * "FAMILY" in any case matches; null and every other value fall to INVITE_AUDIENCE.
     */
    fun intentForGroupType(groupType: String?): AlbumSharePromotionIntent =
        if (groupType.equals("family", ignoreCase = true)) {
            AlbumSharePromotionIntent.FAMILY_AUDIENCE
        } else {
            AlbumSharePromotionIntent.INVITE_AUDIENCE
        }

    /** 非空且不是 private 即视为已共享。 */
    fun isSharedVisibility(visibility: String?): Boolean =
        visibility != null && visibility != "private"

    fun confirmTitleRes(): Int = AlbumSharingCopy.promotePrivateTitleRes()

    fun confirmMessageRes(intent: AlbumSharePromotionIntent): Int = when (intent) {
        AlbumSharePromotionIntent.INVITE_AUDIENCE -> AlbumSharingCopy.promotePrivateFriendsMessageRes()
        AlbumSharePromotionIntent.FAMILY_AUDIENCE -> AlbumSharingCopy.promotePrivateFamilyMessageRes()
    }

    fun confirmButtonLabelRes(): Int = AlbumSharingCopy.promotePrivateConfirmRes()

    /**
     * 调用分享 API 前的权威可见性快照。
     * 优先 [remote] 的非空白可见性，其次 [local]，都没有时视为 private。
     */
    fun authoritativeVisibility(local: AlbumDto?, remote: AlbumDto?): String =
        remote?.visibility?.takeIf { it.isNotBlank() }
            ?: local?.visibility?.takeIf { it.isNotBlank() }
            ?: "private"

    /**
     * Only the exact string "private" needs promotion. The input is never null here, and case is
     * not normalised, so "Private" counts as shared.
     */
    fun needsPromotion(authoritativeVisibility: String): Boolean =
        !isSharedVisibility(authoritativeVisibility)
}
