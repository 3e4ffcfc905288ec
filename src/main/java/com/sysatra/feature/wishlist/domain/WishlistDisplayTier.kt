/*
 * Declares four display tiers, from PhotoBound first to Rest last.
 */
package com.sysatra.feature.wishlist.domain

/** 地点列表的展示档位，按声明顺序排先后。 */
internal enum class WishlistDisplayTier {
    PhotoBound,
    PossiblyVisited,
    ManualMarked,
    Rest,
}
