package com.sysatra.feature.albums

/**
 * 共享前可见性提升的意图。
 *
 * [INVITE_AUDIENCE] 提升为 friends；[FAMILY_AUDIENCE] 提升为 family。
 */
enum class AlbumSharePromotionIntent {
    /**
     * A new entry also needs branches in AlbumSharePromotion.targetVisibility and
     * confirmMessageRes. Those whens are exhaustive and will not compile without them.
     */
    INVITE_AUDIENCE,
    FAMILY_AUDIENCE,
}
